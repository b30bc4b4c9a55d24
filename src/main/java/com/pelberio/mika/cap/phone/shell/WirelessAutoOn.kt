package com.pelberio.mika.cap.phone.shell

import android.content.Context
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Turns Wireless debugging on by itself before the built-in shell reconnects, when the user
 * applied that recovery ([wanted]). It writes the global setting with the secure-settings grant;
 * [blocked] is true once the phone refused the write or turned the setting straight back off.
 */
class WirelessAutoOn(context: Context, private val wanted: () -> Boolean) {
    private val resolver = context.applicationContext.contentResolver
    private val _blocked = MutableStateFlow(false)
    val blocked: StateFlow<Boolean> = _blocked.asStateFlow()

    /** True when Wireless debugging is on now (already, or turned on here). */
    fun ensureOn(): Boolean {
        if (on()) return true
        if (!wanted()) return false
        val written = runCatching { Settings.Global.putInt(resolver, SETTING, 1) }
            .onFailure { Log.w(TAG, "cannot turn on wireless debugging", it) }
            .getOrDefault(false)
        val ok = written && on()
        _blocked.value = !ok
        return ok
    }

    private fun on(): Boolean = runCatching { Settings.Global.getInt(resolver, SETTING) == 1 }.getOrDefault(false)

    private companion object {
        const val TAG = "MikaWirelessAutoOn"
        const val SETTING = "adb_wifi_enabled"
    }
}
