package com.pelberio.mika.ui

import android.content.Context

/**
 * Remembers whether the last microphone request was refused, so a later refusal without a
 * rationale can be told apart from a first ask (then only Settings can grant it).
 */
object MicPermission {
    private const val PREFS = "mika_mic_permission"
    private const val DENIED = "denied"

    fun record(context: Context, granted: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(DENIED, !granted).apply()
    }

    fun denied(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(DENIED, false)
}
