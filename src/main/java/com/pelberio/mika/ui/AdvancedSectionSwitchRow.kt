/*
 * Draws the trailing switch for the sandbox network setting inside a row; the caller supplies the
 * current value and the change callback, and the class keeps no state of its own.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

/**
 * サンドボックスのネットワーク許可を切り替える行末スイッチ。
 * [networkAllowed] を表示し、変更は [onNetworkChange] で呼び出し元に委ねる。
 */
internal class AdvancedSectionSwitchRow(private val networkAllowed: Boolean, private val onNetworkChange: (Boolean) -> Unit) {
    /**
     * As a RowScope extension it can only be called from a row's content; the test tag lets UI
     * tests find this switch.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The switch shows networkAllowed and reports user changes through
        // onNetworkChange.
        MikaSwitch(
            checked = networkAllowed,
            onCheckedChange = onNetworkChange,
            modifier = Modifier.testTag("sandbox-network"),
            enabled = true,
        )
    }
}
