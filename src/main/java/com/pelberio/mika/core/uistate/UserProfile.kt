package com.pelberio.mika.core.uistate

/** One Android user profile: its id, its name, and whether apps can be copied into it. */
data class UserProfile(val id: Int, val name: String, val copies: Boolean)
