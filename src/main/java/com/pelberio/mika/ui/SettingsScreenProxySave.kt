/*
 * Passes the constructor's value unchanged to NetProxyStore.set and does not switch dispatchers
 * itself.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.NetProxyStore

/** Persists the proxy endpoint. */
internal class SettingsScreenProxySave(
    private val proxies: NetProxyStore,
    private val value: String,
) {
    suspend operator fun invoke() {
        proxies.set(value)
    }
}
