package com.pelberio.mika.core.uistate

/** A second copy of an app in another user profile (dual apps / work profile). */
data class AppCopy(val packageName: String, val userId: Int, val profileName: String) {
    /** The copy's label: the app's label with the profile's name. */
    fun label(appLabel: String): String =
        if (profileName.isBlank()) "$appLabel ($userId)" else "$appLabel ($profileName)"
}
