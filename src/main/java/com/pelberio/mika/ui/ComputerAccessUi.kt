package com.pelberio.mika.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.core.remote.RemoteActivity
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.mcp.McpServerState
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.launch

/** What the computer-access page shows: the listener, the transports, the token and the relay. */
data class ComputerAccessUi(
    val server: McpServerState,
    val networkEnabled: Boolean,
    val usbEnabled: Boolean,
    val port: Int,
    val activity: RemoteActivity,
    val addresses: List<String>,
    val token: String?,
    val usbCommand: String,
    val relayEnabled: Boolean,
    val relayState: RelayState,
)

/**
 * The remote transport: pair this phone with a relay gateway (its address and a pairing code), then
 * use or pause the pairing, or revoke it. [mcp] is true when the MCP client is chosen above. A failed
 * pairing or revoke shows its message under the card.
 */
@Composable
internal fun RelaySection(runtime: McpRuntime, mcp: Boolean, onCopy: (String) -> Unit) {
    val config by runtime.relaySettings.config.collectAsState()
    val state by runtime.relayState.collectAsState()
    val scope = rememberCoroutineScope()
    var gateway by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun run(block: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                error = e.message ?: e::class.simpleName
            } finally {
                busy = false
            }
        }
    }

    GroupLabel(stringResource(R.string.relay_transport))
    if (!config.paired) {
        GroupCard {
            InputRow(stringResource(R.string.relay_gateway), gateway, { gateway = it }, "https://", first = true)
            InputRow(stringResource(R.string.relay_code), code, { code = it.trim() }, "123456")
            RowActions {
                TextButton(
                    onClick = { run { runtime.pairRelay(gateway.trim(), code) } },
                    enabled = !busy && gateway.isNotBlank() && code.isNotBlank(),
                ) { Text(stringResource(R.string.relay_pair)) }
            }
        }
    } else {
        GroupCard {
            ListRow(
                icon = MikaIcons.link,
                title = stringResource(R.string.relay_use),
                subtitle = relayStateText(state),
                first = true,
                tone = if (state == RelayState.Online) TileTone.Ok else TileTone.Neutral,
                onClick = { runtime.setRelayEnabled(!config.enabled) },
                trailing = { MikaSwitch(config.enabled, runtime::setRelayEnabled) },
            )
            ListRow(
                icon = MikaIcons.phone,
                title = stringResource(R.string.relay_device_access),
                onClick = { runtime.setRelayDeviceAccess(!config.deviceAccess) },
                trailing = { MikaSwitch(config.deviceAccess, runtime::setRelayDeviceAccess) },
            )
            ListRow(
                icon = MikaIcons.close,
                title = stringResource(R.string.relay_unpair),
                titleColor = MikaTheme.colors.bad,
                onClick = if (busy) null else ({ run { runtime.unpairRelay() } }),
            )
        }
        if (mcp) FooterNote(stringResource(R.string.relay_mcp_note))
    }
    error?.let { FooterNote(it, color = MikaTheme.colors.bad) }
}

@Composable
private fun relayStateText(state: RelayState): String = when (state) {
    RelayState.Off -> stringResource(R.string.state_off)
    RelayState.Connecting -> stringResource(R.string.relay_connecting)
    RelayState.Online -> stringResource(R.string.relay_online)
    RelayState.Offline -> stringResource(R.string.relay_offline)
    RelayState.Unauthorized -> stringResource(R.string.relay_unauthorized)
    RelayState.Incompatible -> stringResource(R.string.relay_incompatible)
}
