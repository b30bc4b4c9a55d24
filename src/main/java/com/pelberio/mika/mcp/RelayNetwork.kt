package com.pelberio.mika.mcp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Tells the relay to reconnect when the default network comes back. */
class RelayNetwork(
    context: Context,
    private val reconnect: () -> Unit,
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private var started = false
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            reconnect()
        }
    }

    @Synchronized
    fun start() {
        if (started) return
        // A failed registration leaves started false, so the next start tries again.
        runCatching {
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
