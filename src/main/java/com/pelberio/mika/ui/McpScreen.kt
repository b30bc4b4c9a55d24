/*
 * Shows the screen that lets a computer reach this device over USB, the local network or a remote
 * relay. McpScreen collects the runtime's flows, polls addresses and request activity, and passes
 * one ComputerAccessUi snapshot plus callbacks to the stateless ComputerAccessPage. That page
 * keeps only local choices: client (CLI or MCP), transport and whether the advanced section is
 * expanded. From these it picks which guide steps to show, and ConnectionStatus derives the status
 * title and tone. Every copy action goes through copy, and token regeneration needs a confirm
 * dialog that McpScreen owns.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.mcp.McpUsb
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.core.remote.RemoteActivity
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.mcp.McpServerState
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Binds McpRuntime to the page: runtime flows become Compose state, and the token, addresses and
 * activity are loaded or polled here, so ComputerAccessPage only renders what it is given.
 */
@Composable
fun McpScreen(runtime: McpRuntime, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val enabled by runtime.settings.enabled.collectAsState()
    val usbOn by runtime.usb.enabled.collectAsState()
    val relayConfig by runtime.relaySettings.config.collectAsState()
    val relayState by runtime.relayState.collectAsState()
    // Remembered without keys, so the USB command is computed once per entry into composition and
    // is not refreshed while the screen stays shown.
    val usbCmd = remember { runtime.usbCommand() }
    val server by runtime.state.collectAsState()
    // Polled values live in local state because they come from plain calls, not flows; they start
    // empty, and activity starts as a default RemoteActivity.
    var addresses by remember { mutableStateOf(emptyList<String>()) }
    var activity by remember { mutableStateOf(RemoteActivity()) }
    var token by remember { mutableStateOf<String?>(null) }
    var confirmRegenerate by remember { mutableStateOf(false) }

    // The effect restarts whenever any key changes, which cancels the running poll loop at its
    // delay and starts over with the new flags.
    LaunchedEffect(enabled, usbOn, relayConfig.enabled, relayConfig.paired) {
        val anyTransport = enabled || relayConfig.paired
        // The token is loaded on the IO dispatcher when the network is on or the relay is paired;
        // otherwise it is set to null, which disables the copy-token buttons and shows the
        // missing-token text.
        token = if (anyTransport) withContext(Dispatchers.IO) { runtime.ensureToken() } else null
        // Clears the list when the network is off so NetworkGuide does not keep showing stale
        // addresses.
        if (!enabled) addresses = emptyList()
        // With all three transports off there is nothing to poll, so activity is reset and the
        // effect ends. If only USB is on, the loop still runs but addresses stay empty.
        if (!enabled && !usbOn && !relayConfig.enabled) {
            activity = RemoteActivity()
            return@LaunchedEffect
        }
        // Poll addresses and request activity every two seconds while any transport is on.
        while (true) {
            // Addresses are fetched on IO only while network access is on; activity is read on
            // every tick regardless.
            if (enabled) addresses = withContext(Dispatchers.IO) { McpRuntime.addresses() }
            activity = runtime.activity
            delay(2_000)
        }
    }
    ComputerAccessPage(
        ui = ComputerAccessUi(
            server = server,
            networkEnabled = enabled,
            usbEnabled = usbOn,
            port = (server as? McpServerState.Listening)?.port ?: runtime.settings.port,
            activity = activity,
            addresses = addresses,
            token = token,
            usbCommand = usbCmd,
            relayEnabled = relayConfig.enabled,
            relayState = relayState,
        ),
        onBack = onBack,
        onUsbEnabled = remember(runtime) { runtime::setUsbEnabled },
        onNetworkEnabled = remember(runtime) { runtime::setEnabled },
        onCopy = remember(ctx) { { text: String -> copy(ctx, text) } },
        onRegenerate = remember { { confirmRegenerate = true } },
        deviceSettings = { DeviceAccessSection(runtime.device.settings) },
        relayGuide = {
            RelaySection(runtime, it, remember(ctx) { { text: String -> copy(ctx, text) } })
        },
    )
    // Confirming closes the dialog and stores the token returned by regenerateToken, called on the
    // click's thread rather than on IO as ensureToken is.
    if (confirmRegenerate) MikaDialog(
        onDismissRequest = remember { { confirmRegenerate = false } },
        title = { Text(stringResource(R.string.mcp_regenerate_title)) },
        text = { Text(stringResource(R.string.mcp_regenerate_body)) },
        confirmButton = { TextButton(remember(runtime) { onClick@{ confirmRegenerate = false; token = runtime.regenerateToken() } }) { Text(stringResource(R.string.mcp_regenerate_confirm)) } },
        dismissButton = { TextButton(remember { { confirmRegenerate = false } }) { Text(stringResource(R.string.common_cancel)) } },
    )
}

/**
 * Renders the page from the ui snapshot alone. client index 0 is CLI and 1 is MCP; transportIndex
 * 0 is USB, 1 is network and 2 is remote.
 */
@Composable
fun ComputerAccessPage(
    ui: ComputerAccessUi,
    onBack: () -> Unit,
    onUsbEnabled: (Boolean) -> Unit,
    onNetworkEnabled: (Boolean) -> Unit,
    onCopy: (String) -> Unit,
    onRegenerate: () -> Unit,
    deviceSettings: @Composable () -> Unit,
    relayGuide: (@Composable (Boolean) -> Unit)? = null,
) {
    // These choices are held with remember, not rememberSaveable, so they reset to CLI, USB and
    // collapsed when the activity is recreated.
    var client by remember { mutableStateOf(0) }
    var advanced by remember { mutableStateOf(false) }
    var transportIndex by remember { mutableStateOf(0) }
    PageScaffold(stringResource(R.string.mcp_title), onBack) {
        ConnectionStatus(ui)
        GroupLabel(stringResource(R.string.mcp_choose_client))
        SegmentedControl(
            options = listOf("CLI / Skill", "MCP"),
            selected = client,
            onSelect = remember { { client = it } },
            tags = listOf("computer-cli", "computer-mcp"),
            modifier = Modifier.padding(bottom = 12.dp),
        )
        GroupLabel(stringResource(R.string.mcp_choose_transport))
        // The option labels and test tags are built in parallel by index: three entries when
        // relayGuide is present, two otherwise. They must stay the same length and order.
        val remoteAvailable = relayGuide != null
        val options = listOf(
            stringResource(R.string.mcp_transport_usb),
            stringResource(R.string.mcp_transport_network),
        ) + if (remoteAvailable) listOf(stringResource(R.string.relay_transport)) else emptyList()
        SegmentedControl(
            options = options,
            selected = transportIndex,
            onSelect = remember { { transportIndex = it } },
            tags = listOf("computer-usb", "computer-network") +
                if (remoteAvailable) listOf("computer-remote") else emptyList(),
            modifier = Modifier.padding(bottom = 12.dp),
        )
        // With the CLI client, the install step appears above whichever transport guide follows.
        if (client == 0) CliInstallGuide(onCopy)
        // The first matching branch wins. Remote is checked first, and index 2 only exists when
        // relayGuide is set. USB (index 0) falls to the client branches: CLI shows the `mika
        // connect` step and MCP shows McpUsbGuide.
        when {
            transportIndex == 2 -> relayGuide?.invoke(client == 1)
            transportIndex == 1 -> NetworkGuide(
                ui = ui,
                mcp = client == 1,
                onNetworkEnabled = onNetworkEnabled,
                onCopy = onCopy,
            )
            client == 0 -> GuideStep(
                title = stringResource(R.string.mcp_cli_connect),
                body = stringResource(R.string.mcp_cli_connect_sub),
                button = stringResource(R.string.mcp_copy_command),
                onClick = remember(onCopy) { { onCopy("mika connect") } },
                command = "mika connect",
            )
            else -> McpUsbGuide(ui, onCopy)
        }
        GroupCard {
            ListRow(
                icon = if (advanced) MikaIcons.chevronDown else MikaIcons.chevron,
                title = stringResource(R.string.common_advanced),
                onClick = remember { { advanced = !advanced } },
            )
        }
        if (advanced) {
            GroupCard {
                ListRow(
                    icon = MikaIcons.usb,
                    title = stringResource(R.string.mcp_allow_usb),
                    subtitle = stringResource(R.string.mcp_allow_usb_sub),
                    onClick = remember(ui.usbEnabled, onUsbEnabled) { { onUsbEnabled(!ui.usbEnabled) } },
                    trailing = { MikaSwitch(ui.usbEnabled, onUsbEnabled) },
                )
                ListRow(
                    icon = MikaIcons.wifi,
                    title = stringResource(R.string.mcp_allow_network),
                    subtitle = stringResource(R.string.mcp_allow_network_sub),
                    onClick = remember(ui.networkEnabled, onNetworkEnabled) { { onNetworkEnabled(!ui.networkEnabled) } },
                    trailing = { MikaSwitch(ui.networkEnabled, onNetworkEnabled) },
                )
            }
            FooterNote(stringResource(R.string.mcp_port_detail, ui.port))
            // The token card appears only when network or relay is enabled. When the relay is
            // enabled but not paired, the token is null, so the card shows the missing text and
            // copy is disabled.
            if (ui.networkEnabled || ui.relayEnabled) {
                GroupLabel(stringResource(R.string.mcp_token))
                GroupCard {
                    // Only the fingerprint of the token is displayed; the full token leaves the
                    // screen only through the copy button.
                    ListRow(MikaIcons.key, stringResource(R.string.mcp_token_fingerprint), ui.token?.let { McpRuntime.fingerprint(it) } ?: stringResource(R.string.mcp_token_missing), true)
                    RowActions {
                        TextButton(onClick = { ui.token?.let(onCopy) }, enabled = ui.token != null) {
                            Text(stringResource(R.string.mcp_copy_token))
                        }
                        TextButton(onClick = onRegenerate) {
                            Text(stringResource(R.string.mcp_regenerate_token))
                        }
                    }
                }
            }
            // Device settings are rendered last, inside the advanced section only.
            deviceSettings()
        }
    }
}

/**
 * Derives one status row from the snapshot: whether any transport is on, whether a listener or the
 * relay is ready, and whether a request has been seen.
 */
@Composable
private fun ConnectionStatus(ui: ComputerAccessUi) {
    val active = ui.networkEnabled || ui.usbEnabled || ui.relayEnabled
    val ready = ui.server is McpServerState.Listening || ui.relayState == RelayState.Online
    // A request counts only when a transport is on and ready, so old activity is not shown as
    // received while the server is still starting.
    val requested = active && ready && ui.activity.lastRequestAtMs != null
    val remoteOnly = ui.relayEnabled && !ui.networkEnabled && !ui.usbEnabled
    // In relay-only mode, a local server failure is surfaced only when the relay is Off; otherwise
    // the relay's own state drives the title.
    val error = (ui.server as? McpServerState.Failed)
        ?.takeIf { !remoteOnly || ui.relayState == RelayState.Off }
    // Cases are ordered by priority. For example, network on with server Failed gives the failure
    // text; relay-only with any relay state that is not Online and not listed gives connecting;
    // server Off outside relay-only gives starting.
    val title = when {
        !active -> stringResource(R.string.mcp_access_off)
        error != null -> stringResource(R.string.mcp_failed, error.message)
        remoteOnly && ui.relayState == RelayState.Incompatible -> stringResource(R.string.relay_incompatible)
        remoteOnly && ui.relayState == RelayState.Unauthorized -> stringResource(R.string.relay_unauthorized)
        remoteOnly && ui.relayState == RelayState.Offline -> stringResource(R.string.relay_offline)
        remoteOnly && ui.relayState != RelayState.Online -> stringResource(R.string.relay_connecting)
        ui.server is McpServerState.Off && !remoteOnly -> stringResource(R.string.mcp_starting)
        requested -> stringResource(R.string.mcp_request_received)
        else -> stringResource(R.string.mcp_waiting)
    }
    // The non-null assertion holds because requested already requires lastRequestAtMs to be
    // non-null.
    val detail = if (requested) stringResource(
        R.string.mcp_last_request, clock(ui.activity.lastRequestAtMs!!),
    ) else stringResource(R.string.mcp_follow_steps)
    GroupCard(Modifier.testTag("computer-status")) {
        ListRow(
            icon = if (requested) MikaIcons.check else MikaIcons.desktop,
            title = title,
            subtitle = detail,
            first = true,
            tone = when {
                // A failure stored while every transport is off still shows the off title, and
                // active keeps its tone Neutral instead of Bad.
                error != null && active -> TileTone.Bad
                requested -> TileTone.Ok
                else -> TileTone.Neutral
            },
        )
    }
}

/**
 * Copies the localized install prompt; the remember keys make the lambda follow a changed prompt
 * or callback.
 */
@Composable
private fun CliInstallGuide(onCopy: (String) -> Unit) {
    val prompt = stringResource(R.string.mcp_cli_install_prompt)
    GuideStep(
        title = stringResource(R.string.mcp_cli_install),
        body = stringResource(R.string.mcp_cli_install_sub),
        button = stringResource(R.string.mcp_copy_install),
        onClick = remember(onCopy, prompt) { { onCopy(prompt) } },
    )
}

/**
 * Three USB steps for MCP clients: start command, port forward built by McpUsb.forward from the
 * current port, and client instructions formatted with that same port.
 */
@Composable
private fun McpUsbGuide(ui: ComputerAccessUi, onCopy: (String) -> Unit) {
    GuideStep(
        title = stringResource(R.string.mcp_usb_start),
        body = stringResource(R.string.mcp_usb_start_sub),
        button = stringResource(R.string.mcp_copy_command),
        onClick = remember(onCopy, ui) { { onCopy(ui.usbCommand) } },
        command = ui.usbCommand,
    )
    val forward = McpUsb.forward(ui.port)
    GuideStep(
        title = stringResource(R.string.mcp_usb_forward),
        body = stringResource(R.string.mcp_usb_forward_sub),
        button = stringResource(R.string.mcp_copy_command),
        onClick = remember(onCopy, forward) { { onCopy(forward) } },
        command = forward,
    )
    val instructions = stringResource(R.string.mcp_usb_client_instructions, ui.port)
    GuideStep(
        title = stringResource(R.string.mcp_usb_client),
        body = stringResource(R.string.mcp_usb_client_sub),
        button = stringResource(R.string.mcp_copy_instructions),
        onClick = remember(onCopy, instructions) { { onCopy(instructions) } },
    )
}

/**
 * Network guide for both clients. The mcp flag switches between MCP config steps and a CLI connect
 * command, both using the selected address and ui.port.
 */
@Composable
private fun NetworkGuide(
    ui: ComputerAccessUi,
    mcp: Boolean,
    onNetworkEnabled: (Boolean) -> Unit,
    onCopy: (String) -> Unit,
) {
    var selectedAddress by remember { mutableStateOf<String?>(null) }
    var showConfig by remember { mutableStateOf(false) }
    // While network access is off, only an enable step is shown and the rest is skipped.
    if (!ui.networkEnabled) {
        GuideStep(
            title = stringResource(R.string.mcp_network_enable),
            body = stringResource(R.string.mcp_network_scope),
            button = stringResource(R.string.mcp_network_enable_action),
            onClick = remember(onNetworkEnabled) { { onNetworkEnabled(true) } },
        )
        return
    }
    // A choice is kept only while it is still listed. With [a, b] and b chosen, b is used; if b
    // disappears, a is used; with an empty list, address is null.
    val address = selectedAddress?.takeIf(ui.addresses::contains) ?: ui.addresses.firstOrNull()
    GroupLabel(stringResource(
        if (mcp) R.string.mcp_network_address_step else R.string.mcp_address,
    ))
    GroupCard {
        if (ui.addresses.isEmpty()) {
            ListRow(MikaIcons.link, stringResource(R.string.mcp_no_address), first = true)
        }
        ui.addresses.forEachIndexed { index, candidate ->
            RadioRow(
                title = if (mcp) McpRuntime.url(candidate, ui.port) else "http://$candidate:${ui.port}",
                selected = candidate == address,
                onClick = remember(candidate) { { selectedAddress = candidate } },
                first = index == 0,
            )
        }
    }
    FooterNote(stringResource(R.string.mcp_address_foot))
    if (!mcp) {
        // The command uses a placeholder token-file path and is null without an address, which
        // hides it and disables its copy button.
        val command = address?.let { "mika connect --url http://$it:${ui.port} --token-file /path/to/token" }
        GroupCard {
            ListRow(MikaIcons.code, stringResource(R.string.mcp_cli_connect), stringResource(R.string.mcp_cli_network_sub), true)
            command?.let { CommandText(it) }
            RowActions {
                TextButton(onClick = { command?.let(onCopy) }, enabled = command != null) {
                    Text(stringResource(R.string.mcp_copy_command))
                }
                TextButton(onClick = { ui.token?.let(onCopy) }, enabled = ui.token != null) {
                    Text(stringResource(R.string.mcp_copy_token))
                }
            }
        }
        FooterNote(stringResource(R.string.mcp_cli_connection_check))
        return
    }
    GroupCard {
        ListRow(
            MikaIcons.code,
            stringResource(R.string.mcp_network_config_step),
            stringResource(R.string.mcp_network_config_sub),
            true,
        )
        // Copying the config requires an address, a token and a Listening server, so a copied
        // config always carries a real URL and token.
        val canCopy = address != null && ui.token != null && ui.server is McpServerState.Listening
        RowActions {
            TextButton(onClick = { showConfig = !showConfig }) {
                Text(stringResource(R.string.mcp_preview_config))
            }
            TextButton(
                onClick = {
                    if (address != null) {
                        ui.token?.let { onCopy(McpRuntime.clientConfig(McpRuntime.url(address, ui.port), it)) }
                    }
                },
                enabled = canCopy,
            ) {
                Text(stringResource(R.string.mcp_copy_config))
            }
        }
        if (showConfig) {
            // The preview uses placeholders for any missing address and always for the token, so
            // the secret is never rendered on screen.
            val mcpUrl = address?.let { McpRuntime.url(it, ui.port) } ?: "<address>"
            CommandText(
                text = McpRuntime.clientConfig(mcpUrl, "<token>"),
                modifier = Modifier.testTag("computer-config-preview"),
            )
        }
    }
    FooterNote(stringResource(R.string.mcp_network_verify))
}

/**
 * One guide card: a title and body, an optional monospace command, and a single action button.
 */
@Composable
private fun GuideStep(
    title: String,
    body: String,
    button: String,
    onClick: () -> Unit,
    command: String? = null,
) {
    GroupCard {
        ListRow(null, title, body, true)
        command?.let { CommandText(it) }
        RowActions {
            TextButton(onClick = onClick) { Text(button) }
        }
    }
}

/**
 * Full-width monospace text for commands and config previews, using the theme's ink color.
 */
@Composable
fun CommandText(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        color = MikaTheme.colors.ink,
        fontSize = 14.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 20.sp,
    )
}

/**
 * Formats epoch milliseconds as 24-hour HH:mm:ss in the device's default zone; for example, 0 in a
 * UTC zone gives 00:00:00.
 */
private fun clock(value: Long): String = DateTimeFormatter.ofPattern("HH:mm:ss")
    .format(Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()))

/**
 * If the clipboard service is unavailable, nothing is copied but the copied toast is still shown.
 */
private fun copy(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("xingling", text))
    Toast.makeText(context, context.getString(R.string.mcp_copied), Toast.LENGTH_SHORT).show()
}
