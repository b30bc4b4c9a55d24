package com.pelberio.mika.core.access

/**
 * Which apps Mika may not operate ([blocked]) and which may be shown in previews ([shareAllowed]),
 * with each app's [classifications]. Not [available] while the stored rules cannot be read.
 */
data class AppAccessState(
    val blocked: Set<String> = emptySet(),
    val shareAllowed: Set<String> = emptySet(),
    val classifications: Map<String, AppClassification> = emptyMap(),
    val available: Boolean = true,
) {
    /** Whether [packageName]'s screen may be shared. */
    fun canShare(packageName: String): Boolean = available && packageName !in blocked && packageName in shareAllowed

    /** Why Mika may not operate [packageName], or null when it may. */
    fun denial(packageName: String): String? = when {
        !available -> "app_access_unavailable"
        packageName in blocked -> "app_access_blocked"
        else -> null
    }
}
