package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.core.net.NetProxy

/**
 * The user's network proxy (`http://` or `socks5://host:port`, with optional user info), kept in the
 * app's preferences and applied to [NetProxy.shared]. [get] loads it once per process, so the proxy is
 * in force before the first request.
 */
class NetProxyStore private constructor(private val prefs: SharedPreferences) {
    init {
        // A stored value that no longer parses leaves the app without a proxy rather than failing start-up.
        runCatching { NetProxy.shared.configure(load()) }
    }

    /** The saved proxy url, or null when none is set. */
    fun load(): String? = prefs.getString(KEY, null)?.takeIf { it.isNotBlank() }

    /** The saved proxy url, empty when none is set. */
    fun get(): String = load().orEmpty()

    /** Applies and saves [url]; blank clears the proxy. An url that does not parse throws and nothing is saved. */
    fun set(url: String) {
        val value = url.trim()
        NetProxy.shared.configure(value.ifBlank { null })
        prefs.edit().apply { if (value.isBlank()) remove(KEY) else putString(KEY, value) }.apply()
    }

    companion object {
        private const val PREFS = "mika_net_proxy"
        private const val KEY = "url"

        @Volatile
        private var instance: NetProxyStore? = null

        fun get(context: Context): NetProxyStore = instance ?: synchronized(this) {
            instance ?: NetProxyStore(
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
            ).also { instance = it }
        }
    }
}
