/*
 * Shows the MCP servers kept by McpServerStore and lets the user add, edit, test, sign in to and
 * delete them. The screen collects the store's server and health flows and opens McpServerDialog
 * when either the add flag or the editing holder is set. The dialog keeps a draft in local state,
 * and buildConfig turns it into an McpServerConfig. persist saves that config through the store
 * and remembers its id, and the Test, Sign in and Save actions all call persist first. Small
 * suspend helpers wrap the store's test, testAll and authorize calls into the health and OAuth
 * result types the dialog displays.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.settings.McpHealth
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.ToggleRow
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * MCP servers list with add/edit/test affordances. Tokens are write-only —
 * typing a value sets it; leaving blank keeps the existing one.
 */
@Composable
fun McpServersScreen(store: McpServerStore, onBack: () -> Unit) {
    // The State objects are passed whole to McpServerRows rather than as unwrapped values.
    val servers = store.servers.collectAsState()
    val health = store.health.collectAsState()
    // Kept as a MutableState holder rather than a delegated var so the holder itself can be handed
    // to McpServerRows; a non-null value opens the dialog in edit mode.
    val editing = remember { mutableStateOf<McpServerConfig?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Set to true before the launch and reset only by refreshAll's finally block, so it stays true
    // for the whole testAll call.
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    PageScaffold(
        title = stringResource(R.string.mcp_servers_title),
        onBack = onBack,
    ) {
        // With no servers the card is still drawn, just empty.
        if (servers.value.isEmpty()) {
            GroupCard { }
        } else {
            GroupCard { McpServerRows(servers, health, editing, store) }
        }
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MikaButton(
                text = stringResource(R.string.mcp_servers_add),
                onClick = { adding = true },
                size = ButtonSize.Small,
            )
            // The label switches to the testing text while refreshing. The button is disabled
            // during a refresh so a second testAll cannot start, and it is also disabled when the
            // list is empty.
            MikaButton(
                text = stringResource(
                    if (refreshing) R.string.mcp_servers_testing
                    else R.string.mcp_servers_refresh_all
                ),
                onClick = {
                    refreshing = true
                    scope.launch { refreshAll(store, { refreshing = it }) }
                },
                size = ButtonSize.Small,
                enabled = !refreshing && servers.value.isNotEmpty(),
            )
        }
        GroupLabel(stringResource(R.string.mcp_servers_help))
        Text(
            stringResource(R.string.mcp_servers_help_text),
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }

    // A null editing value means add mode. Both callbacks reset both flags, so any exit closes the
    // dialog and the next open starts from a fresh draft.
    if (adding || editing.value != null) {
        McpServerDialog(
            store = store,
            initial = editing.value,
            onDismiss = { adding = false; editing.value = null },
            onChanged = { adding = false; editing.value = null },
        )
    }
}

/**
 * Each remember below seeds its value from initial only on first composition, so later changes to
 * initial do not reach an open dialog.
 */
@Composable
private fun McpServerDialog(
    store: McpServerStore,
    initial: McpServerConfig?,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    var serverName by remember { mutableStateOf(initial?.name ?: "") }
    var url by remember { mutableStateOf(initial?.url ?: "") }
    // The token never starts with the stored value; it stays empty unless the user types one.
    var token by remember { mutableStateOf("") }
    var allowLocal by remember { mutableStateOf(initial?.allowLocalHttp ?: false) }
    // Any stored trust value other than "trust-annotations" shows as unchecked and is saved back
    // as "restricted".
    var trustAnnot by remember { mutableStateOf(initial?.trust == "trust-annotations") }
    var useOAuth by remember { mutableStateOf(initial?.auth == "oauth") }
    var transport by remember { mutableStateOf(initial?.transport ?: "streamable-http") }
    var command by remember { mutableStateOf(initial?.command ?: "") }
    // Tools are joined with ", " for display; buildConfig splits them again on commas.
    var allowedToolsText by remember { mutableStateOf(initial?.allowedTools?.joinToString(", ") ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    var testing by remember { mutableStateOf(false) }
    var signingIn by remember { mutableStateOf(false) }
    // This is null only for a new server until its first successful add. After that, persist takes
    // the update branch, so pressing Test and then Save does not add the server twice.
    var savedId by remember { mutableStateOf<String?>(initial?.id) }
    val scope = rememberCoroutineScope()
    // The context is captured here because runOAuth needs it to open the browser from inside a
    // coroutine.
    val ctx = LocalContext.current

    // These strings are resolved during composition because stringResource cannot be called from
    // the coroutine that uses them.
    val signIn = stringResource(R.string.mcp_servers_sign_in)
    val signInOk = stringResource(R.string.mcp_servers_sign_in_ok)

    // Fields that do not apply to the chosen transport are blanked. For stdio the url becomes ""
    // and auth becomes "token" even if OAuth was toggled on. For the other transports the command
    // becomes "".
    fun buildConfig(): McpServerConfig {
        // For a new server that has not been saved yet, each call makes a new random id, and the
        // id only becomes fixed once add succeeds and sets savedId.
        val id = savedId ?: initial?.id ?: UUID.randomUUID().toString()
        return McpServerConfig(
            id = id,
            name = serverName.trim(),
            url = if (transport == "stdio") "" else url.trim(),
            trust = if (trustAnnot) "trust-annotations" else "restricted",
            allowLocalHttp = allowLocal,
            transport = transport,
            command = if (transport == "stdio") command.trim() else "",
            auth = if (useOAuth && transport != "stdio") {
                "oauth"
            } else {
                "token"
            },
            allowedTools = allowedToolsText.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Persist the draft (so a brand-new server gets an id) and return it, or
     * null if the save failed (error text already set). Shared by Test, Sign
     * in and Save so any of them can operate on a not-yet-persisted server.
     */
    fun persist(): McpServerConfig? {
        // The config is built before either branch runs, so update and the token and OAuth calls
        // all use the same cfg.id.
        val cfg = buildConfig()
        val r = if (savedId == null) {
            // A blank token is passed as null. savedId is taken from the config the store returns,
            // and getOrThrow cannot throw here because isSuccess was checked first.
            store.add(cfg, token.ifBlank { null }).also { if (it.isSuccess) savedId = it.getOrThrow().id }
        } else {
            store.update(cfg).also {
                // The token is written only after update succeeds. It is written whenever it is
                // non-blank, even if the token field is hidden because OAuth is on.
                if (it.isSuccess && token.isNotBlank()) store.setToken(cfg.id, token)
                // Switching away from OAuth drops the now-stale grant.
                if (it.isSuccess && !useOAuth && initial?.auth == "oauth") {
                    store.clearOAuth(cfg.id)
                }
            }
        }
        // On success the old error text is cleared, so a previous failure message does not linger.
        // On failure the exception message is shown, and that may itself be null, leaving no text.
        return if (r.isSuccess) {
            error = null
            cfg
        } else {
            error = r.exceptionOrNull()?.message
            null
        }
    }

    MikaDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(
                    if (initial == null) R.string.mcp_servers_add else R.string.mcp_servers_edit
                )
            )
        },
        text = {
            Column {
                OutlinedTextField(
                    value = serverName,
                    onValueChange = { serverName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.mcp_servers_name)) },
                    singleLine = true,
                )
                // The positions in this list must match transportLabels, because the selected
                // index is used to look up values in both lists.
                val transports = listOf(
                    "streamable-http",
                    "http-sse",
                    "stdio",
                )
                val transportLabels = listOf(
                    stringResource(R.string.mcp_servers_transport_http),
                    stringResource(R.string.mcp_servers_transport_sse),
                    stringResource(R.string.mcp_servers_transport_stdio),
                )
                // An unknown stored transport gives indexOf -1, which is shown as the first
                // segment. The transport value itself does not change until the user taps a
                // segment.
                SegmentedControl(
                    options = transportLabels,
                    selected = transports.indexOf(transport).coerceAtLeast(0),
                    onSelect = { transport = transports[it] },
                    modifier = Modifier.padding(top = 8.dp),
                )
                // Stdio servers get a command field instead of the URL and token fields.
                if (transport == "stdio") {
                    OutlinedTextField(
                        value = command,
                        onValueChange = { command = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text(stringResource(R.string.mcp_servers_command)) },
                        singleLine = true,
                    )
                    Text(
                        stringResource(R.string.mcp_servers_stdio_help),
                        modifier = Modifier.padding(top = 4.dp))
                } else {
                    OutlinedTextField(
                        value = url,
                        onValueChange = { url = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text(stringResource(R.string.mcp_servers_url)) },
                        singleLine = true,
                    )
                    // Hiding the token field does not clear what was typed into it.
                    if (!useOAuth) {
                        OutlinedTextField(
                            value = token,
                            onValueChange = { token = it },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            label = { Text(stringResource(R.string.mcp_servers_token)) },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                    }
                }
                OutlinedTextField(
                    value = allowedToolsText,
                    onValueChange = { allowedToolsText = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text(stringResource(R.string.mcp_servers_allowed_tools)) },
                    singleLine = true,
                )
                // The OAuth toggle is hidden for stdio, but useOAuth keeps its value if the user
                // switches back to another transport.
                if (transport != "stdio") {
                    ToggleRow(
                        title = stringResource(R.string.mcp_servers_use_oauth),
                        checked = useOAuth,
                        onChecked = { useOAuth = it },
                    )
                }
                // Sign in works while editing too: it persists the draft first
                // (with oauth on), so an id exists before the flow runs.
                if (useOAuth && transport != "stdio") {
                    // If persist fails, its error is already shown and no sign-in starts. The
                    // draft is saved with oauth before the flow runs.
                    TextButton(onClick = {
                        persist()?.let { cfg ->
                            signingIn = true
                            scope.launch {
                                // Suspends while the browser flow runs, and the signing-in text
                                // stays visible the whole time.
                                when (val r = runOAuth(store, cfg, ctx)) {
                                    is com.pelberio.mika.network.McpOAuthResult.Ok -> {
                                        // Connect immediately so the user sees the tools.
                                        val h = store.testConnection(cfg)
                                        // signingIn is cleared only after the follow-up connection
                                        // test, so the status text covers both steps.
                                        signingIn = false
                                        // Success is also reported through the error slot, for
                                        // example "<sign-in ok text> · 5 tools" when the server
                                        // lists 5 tools.
                                        error = when (h) {
                                            is McpHealth.Ok ->
                                                "$signInOk · ${h.toolCount} tools"
                                            is McpHealth.Error -> h.text
                                        }
                                    }
                                    is com.pelberio.mika.network.McpOAuthResult.Failed -> {
                                        signingIn = false
                                        error = r.message
                                    }
                                }
                            }
                        }
                    }) {
                        com.pelberio.mika.ui.components.ButtonLabel(signIn)
                    }
                }
                // This toggle only appears for URL-based transports; for stdio its value is still
                // saved unchanged.
                if (transport != "stdio") {
                    ToggleRow(
                        title = stringResource(R.string.mcp_servers_allow_local_http),
                        checked = allowLocal,
                        onChecked = { allowLocal = it },
                    )
                }
                ToggleRow(
                    title = stringResource(R.string.mcp_servers_trust_annotations),
                    checked = trustAnnot,
                    onChecked = { trustAnnot = it },
                )
                // This one text slot shows save errors, test results and sign-in results, and each
                // new result replaces the previous one.
                error?.let {
                    Text(it, modifier = Modifier.padding(top = 6.dp))
                }
                if (testing) Text(
                    stringResource(R.string.mcp_servers_testing),
                    modifier = Modifier.padding(top = 6.dp),
                )
                if (signingIn) Text(
                    stringResource(R.string.mcp_servers_signing_in),
                    modifier = Modifier.padding(top = 6.dp),
                )
                if (initial != null) {
                    // Delete is offered only in edit mode. It removes the server by its original
                    // id and closes the dialog straight away, without asking for confirmation.
                    TextButton(onClick = { store.remove(initial.id); onChanged() }) {
                        com.pelberio.mika.ui.components.ButtonLabel(stringResource(R.string.mcp_servers_delete), destructive = true)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { if (persist() != null) onChanged() }) {
                // Save closes the dialog only when persist returns a config. On failure the dialog
                // stays open and shows the error.
                com.pelberio.mika.ui.components.ButtonLabel(
                    stringResource(R.string.providers_save)
                )
            }
        },
        dismissButton = {
            // Test works on a brand-new server too, since it persists first.
            TextButton(onClick = {
                persist()?.let { cfg ->
                    testing = true
                    // The coroutine uses the dialog's own scope, so closing the dialog cancels a
                    // test that is still running.
                    scope.launch {
                        val r = store.testConnection(cfg)
                        testing = false
                        // A successful test shows only the tool count, for example "3 tools". A
                        // failure shows the error text.
                        error = when (r) {
                            is McpHealth.Ok -> "${r.toolCount} tools"
                            is McpHealth.Error -> r.text
                        }
                    }
                }
            }) { com.pelberio.mika.ui.components.ButtonLabel(stringResource(R.string.mcp_servers_test)) }
        },
    )
}

/** Tests every enabled server; [setRefreshing] is cleared when all have answered. */
private suspend fun refreshAll(store: McpServerStore, setRefreshing: (Boolean) -> Unit) {
    // The finally block clears the flag even if testAll throws or the screen's scope is cancelled.
    // Without it, the refresh button would stay disabled and keep showing the testing label.
    try {
        store.testAll()
    } finally {
        setRefreshing(false)
    }
}

/** Connects once and reads the outcome as [McpHealth] (the store records it in its health too). */
private suspend fun McpServerStore.testConnection(cfg: McpServerConfig): McpHealth = test(cfg).fold(
    { McpHealth.Ok(it.tools, System.currentTimeMillis()) },
    { McpHealth.Error(it.message ?: it.javaClass.simpleName, System.currentTimeMillis()) },
)

/** Runs the server's OAuth sign-in in the system browser. */
private suspend fun runOAuth(
    store: McpServerStore,
    cfg: McpServerConfig,
    ctx: android.content.Context,
): com.pelberio.mika.network.McpOAuthResult =
    store.authorize(cfg) { url -> openInBrowser(ctx, url) }.fold(
        { com.pelberio.mika.network.McpOAuthResult.Ok },
        { com.pelberio.mika.network.McpOAuthResult.Failed(it.message ?: it.javaClass.simpleName) },
    )
