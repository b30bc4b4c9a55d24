package com.pelberio.mika.core.uistate

/** What a screen is showing, beyond its elements: fine, a barrier (login, captcha…), or broken. */
data class ScreenCheck(val family: String, val detail: String? = null, val barrier: Boolean = false)
