package com.pelberio.mika.ui

import com.pelberio.mika.settings.NetProxyStore

/** Loads the saved proxy endpoint. */
internal class SettingsScreenProxyLoad(
    private val proxies: NetProxyStore,
) {
    /**
     * Returns what the store holds, with no trimming or validation here.
     */
    suspend operator fun invoke(): String = proxies.get()
}
