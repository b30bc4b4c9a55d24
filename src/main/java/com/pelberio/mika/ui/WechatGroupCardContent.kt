/*
 * Renders the WeChat settings rows: a receive row whose switch mirrors the connection state and
 * whose click toggles it, plus two rows of fixed text. A click sets the shared busy flag and
 * clears the error before launching the toggle coroutine in the given scope. While busy, the row
 * has no click handler and the switch is disabled.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.wechat.WechatConnectionState
import com.pelberio.mika.wechat.WechatRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.WechatGroupCardContent(
    connectionState: State<WechatConnectionState>,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    scope: CoroutineScope,
    runtime: WechatRuntime,
    actionFailedText: String,
) {
    val state = connectionState.value
    // Receiving counts as on for every state except Off and NeedsBinding.
    val receiveEnabled = state !is WechatConnectionState.Off && state !is WechatConnectionState.NeedsBinding
    ListRow(
        MikaIcons.message,
        stringResource(R.string.wechat_receive),
        stringResource(R.string.wechat_receive_sub),
        true,
        onClick = if (actionBusy.value) {
            // A null handler makes the row unclickable while an action runs, so a second toggle
            // cannot be launched.
            null
        } else {
            // Keyed on receiveEnabled so the lambda is rebuilt with the current value; the busy
            // and error holders are read through their captured references.
            remember(receiveEnabled, scope, runtime, actionFailedText) {
                {
                    // For example, receiveEnabled true gives a requested value of false.
                    val nextValue = !receiveEnabled
                    actionBusy.value = true
                    actionError.value = null
                    scope.launch(
                        block = toggleWechatBlock(actionFailedText, runtime, nextValue, actionError, actionBusy),
                    )
                }
            }
        },
    ) {
        MikaSwitch(
            checked = receiveEnabled,
            onCheckedChange = null,
            enabled = !actionBusy.value,
            modifier = Modifier.testTag("wechat-enabled"),
        )
    }
    ListRow(
        MikaIcons.chats,
        stringResource(R.string.wechat_bound_account),
    ) { Text(stringResource(R.string.wechat_account_value_unavailable)) }
    ListRow(
        MikaIcons.shield,
        stringResource(R.string.wechat_message_scope),
    ) { Text(stringResource(R.string.wechat_message_scope_value)) }
}
