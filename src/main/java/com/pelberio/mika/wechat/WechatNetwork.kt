/*
 * Forwards default-network availability and loss to the changed lambda through a
 * ConnectivityManager callback; start and stop are synchronized, and the started flag makes
 * repeated calls do nothing.
 */
package com.pelberio.mika.wechat

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Reports when the default network becomes available or is lost. */
class WechatNetwork(
    context: Context,
    private val changed: () -> Unit,
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private var started = false
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            changed()
        }

        override fun onLost(network: Network) {
            changed()
        }
    }

    @Synchronized
    fun start() {
        if (started) return
        runCatching {
            // A null manager or a failed registration is swallowed by runCatching and leaves
            // started false, so a later start tries again.
            manager!!.registerDefaultNetworkCallback(callback)
            started = true
        }
    }

    @Synchronized
    fun stop() {
        if (!started) return
        runCatching { manager?.unregisterNetworkCallback(callback) }
        started = false
    }
}
