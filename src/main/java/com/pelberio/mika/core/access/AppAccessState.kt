package com.pelberio.mika.core.access

/** Which apps Mika may not operate ([blocked]) and which may be shown in previews ([shareAllowed]). */
data class AppAccessState(
    val blocked: Set<String> = emptySet(),
    val shareAllowed: Set<String> = emptySet(),
)
