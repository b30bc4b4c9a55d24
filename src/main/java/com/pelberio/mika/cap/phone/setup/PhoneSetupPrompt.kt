package com.pelberio.mika.cap.phone.setup

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The phone-setup guide: whether the user has seen it (kept in preferences), and [needed], raised when
 * a task wanted phone control that is not set up, so the app can offer the guide.
 */
class PhoneSetupPrompt(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    internal val _needed = MutableStateFlow(false)
    val needed: StateFlow<Boolean> = _needed.asStateFlow()

    fun guideSeen(): Boolean = prefs.getBoolean(SEEN, false)

    /** The guide was shown; what asked for it is answered. */
    fun markGuideSeen() {
        prefs.edit().putBoolean(SEEN, true).apply()
        _needed.value = false
    }

    private companion object {
        const val PREFS = "mika_phone_setup"
        const val SEEN = "guide_seen"
    }
}
