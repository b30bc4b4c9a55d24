/*
 * Shows the WeChat entry status, built from both the connection state and the bound flag, followed
 * by a chevron in the row's trailing slot.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.wechat.WechatConnectionState

@Composable
internal fun RowScope.WechatRowValue(
    wechatState: WechatConnectionState,
    wechatBound: Boolean,
) {
    WechatEntryStatus(state = wechatState, bound = wechatBound)
    RowChevron()
}
