package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.settings.McpServerStore

/** Testa todos os servidores e depois desliga o indicador de atualização. */
internal suspend fun testAllServers(store: McpServerStore, refreshing: MutableState<Boolean>) {
    // The indicator is turned off only after testAll returns.
    store.testAll()
    refreshing.value = false
}
