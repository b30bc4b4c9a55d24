package com.pelberio.mika.core.uistate

/** Plain facts about a screen that [ScreenDiagnosis] classifies. */
data class ScreenFacts(
    val packageName: String?,
    val readable: Boolean,
    val meaningfulElements: Int,
    val moving: Boolean,
    val dialogs: List<String>,
    val names: List<String>,
    val passwordField: Boolean,
)
