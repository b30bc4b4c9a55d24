/*
 * Saves the edited proxy value through NetProxyStore on the IO dispatcher, then publishes the
 * trimmed value and closes the editor.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.settings.NetProxyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves proxy edits and closes the editor. */
internal class SettingsScreenProxyEdit(
    private val value: String,
    private val proxies: NetProxyStore,
    private val proxyState: MutableState<String?>,
    private val editingProxyState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            SettingsScreenProxySave(proxies, value)()
        }
        // These updates run only after withContext returns, so if the save throws, the editor
        // stays open.
        proxyState.value = value.trim()
        editingProxyState.value = false
    }
}
