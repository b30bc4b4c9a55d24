/*
 * Picks the right-hand value for this row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

// 行右侧：需要重连时显示“重新连接”链接，否则显示当前状态文本。
@Composable
internal fun RowScope.PhoneOpsReconnectRow(
    reconnect: Boolean,
    hText: String,
    hTone: ValueTone,
) {
    // When reconnect is true, hText and hTone are ignored and the RECONNECT copy is shown in Link
    // tone.
    if (reconnect) RowValue(PhoneSetupCopy.RECONNECT, ValueTone.Link)
    else RowValue(hText, hTone)
}
