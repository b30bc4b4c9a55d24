/*
 * Renders and drives the advanced zone of the settings screen for the sandbox. AdvancedSettings
 * gathers the sandbox status, the network flag and a usage snapshot, then passes them with action
 * callbacks to the stateless AdvancedSection. AdvancedSection draws the rows and owns the three
 * confirmation dialogs. Usage is reloaded on the IO dispatcher each time an integer counter
 * changes, and each clear action bumps that counter after it runs so the figures refresh.
 * UsageGroup lays out the size rows and the per-workspace rows beneath the settings card.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.SandboxUsageReader
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Wires [AdvancedSection] to the real sandbox state, its usage and the reset action. */
@Composable
fun AdvancedSettings() {
    val context = LocalContext.current
    // Remembered so SandboxState.get runs once while this composable stays in the composition, not
    // on every recomposition.
    val state = remember { SandboxState.get(context) }
    val status by state.status.collectAsState()
    // Read once into local Compose state. onNetworkChange writes both the store and this copy, so
    // the switch redraws at once.
    var network by remember { mutableStateOf(state.networkAllowed) }
    val app = context.applicationContext as MikaApp
    // The lambdas defer reading the conversation list and the active conversations until a load or
    // clear runs, so each call sees the values current at that moment.
    val usageReader = remember {
        SandboxUsageReader(
            SandboxDirs(context),
            { app.conversations.list() },
            { app.taskState.activeConversations.value },
        )
    }
    // Stays null until the first load finishes, and AdvancedSection hides the usage group while it
    // is null.
    var usage by remember { mutableStateOf<SandboxUsage?>(null) }
    // The holder is kept apart from the delegated var so the reset path can be handed the holder
    // itself; reload reads and writes the same value through it.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    // Keyed on reload, so this runs on first composition and again whenever the counter changes,
    // for example 0 to 1 after a clear. A change while a load is in flight cancels that load and
    // starts a new one. The read runs off the main thread.
    LaunchedEffect(reload) { usage = withContext(Dispatchers.IO) { usageReader.load() } }
    // Work launched here is cancelled when AdvancedSettings leaves the composition.
    val scope = rememberCoroutineScope()

    /** Runs a destructive action, then reloads the usage even when the action failed. */
    fun clearing(block: suspend () -> Unit) {
        scope.launch {
            // runCatching swallows any exception so reload++ below still runs, and a failure is
            // never shown to the user.
            runCatching { block() }
            reload++
        }
    }

    // Unlike the clears, onReset does not bump reload itself; it hands reloadState to
    // resetSandboxRuntime, and any exception from the reset is swallowed.
    AdvancedSection(
        status = status,
        networkAllowed = network,
        isolationIssue = state.isolationIssue != null,
        usage = usage,
        onNetworkChange = { state.networkAllowed = it; network = it },
        onReset = { scope.launch { runCatching { resetSandboxRuntime(context, reloadState) } } },
        onClearWorkspace = { w ->
            clearing { usageReader.clearWorkspace(w) }
        },
        onClearAll = { clearing { usageReader.clearAll() } },
    )
}

/**
 * The advanced zone: the network switch with its explainer as a group note, an isolation
 * notice, the sandbox reset, and the sandbox's usage with its clear actions. Every
 * destructive action sits behind its own confirmation.
 */
@Composable
fun AdvancedSection(
    status: SandboxStatus,
    networkAllowed: Boolean,
    isolationIssue: Boolean,
    onNetworkChange: (Boolean) -> Unit,
    onReset: () -> Unit,
    usage: SandboxUsage? = null,
    onClearWorkspace: (WorkspaceUsage) -> Unit = {},
    onClearAll: () -> Unit = {},
) {
    // Without sandbox support the whole zone stays hidden.
    if (status is SandboxStatus.Unsupported) return
    // Each dialog has its own flag. Every confirm button clears its flag before calling the
    // action, so the dialog closes even if the action is slow.
    var confirming by remember { mutableStateOf(false) }
    // Holds the workspace whose clear is waiting for confirmation; null means that dialog is not
    // shown.
    var clearing by remember { mutableStateOf<WorkspaceUsage?>(null) }
    var clearingAll by remember { mutableStateOf(false) }
    GroupCard {
        ListRow(
            icon = MikaIcons.link,
            title = SandboxCopy.NETWORK_TITLE,
            subtitle = SandboxCopy.NETWORK_SUBTITLE,
            first = true,
            trailing = {
                Switch(
                    checked = networkAllowed,
                    onCheckedChange = onNetworkChange,
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = MikaTheme.colors.accent,
                        uncheckedTrackColor = MikaTheme.colors.fill,
                        uncheckedThumbColor = MikaTheme.colors.ink2,
                        uncheckedBorderColor = MikaTheme.colors.line,
                    ),
                )
            },
        )
        // The explainer earns the warn tone while the switch is on.
        Note(
            SandboxCopy.NETWORK_EXPLAIN,
            color = if (networkAllowed) MikaTheme.colors.warn else MikaTheme.colors.ink3,
        )
        if (isolationIssue) {
            Note(SandboxCopy.ISOLATION_UNAVAILABLE, color = MikaTheme.colors.bad)
        }
        // While the status is Installing the row gets no click handler, so no reset confirmation
        // can open during an install.
        ListRow(
            icon = MikaIcons.close,
            title = tr(R.string.sandbox_reset),
            subtitle = SandboxCopy.resetSubtitle(status),
            titleColor = MikaTheme.colors.bad,
            tone = TileTone.Bad,
            onClick = if (status !is SandboxStatus.Installing) {
                { confirming = true }
            } else null,
        )
    }
    // Usage — shown once loaded; each clear asks for its own confirmation.
    if (usage != null) {
        UsageGroup(usage, onClear = { clearing = it }, onClearAll = { clearingAll = true })
    }
    // The dialog uses the target captured when the row was tapped, and confirm passes that same
    // target to onClearWorkspace.
    clearing?.let { target ->
        MikaDialog(
            onDismissRequest = { clearing = null },
            title = { Text(SandboxCopy.CLEAR_TITLE) },
            text = { Text(SandboxCopy.clearBody(target)) },
            confirmButton = {
                TextButton(onClick = { clearing = null; onClearWorkspace(target) }) {
                    Text(SandboxCopy.CLEAR_ACTION)
                }
            },
            dismissButton = {
                TextButton(onClick = { clearing = null }) { Text(tr(R.string.action_cancel)) }
            },
        )
    }
    // Opened only from the clear-all row, which UsageGroup shows only while at least one workspace
    // is idle.
    if (clearingAll) {
        MikaDialog(
            onDismissRequest = { clearingAll = false },
            title = { Text(SandboxCopy.CLEAR_ALL_TITLE) },
            text = { Text(SandboxCopy.CLEAR_ALL_BODY) },
            confirmButton = {
                TextButton(onClick = { clearingAll = false; onClearAll() }) {
                    Text(SandboxCopy.CLEAR_ACTION)
                }
            },
            dismissButton = {
                TextButton(onClick = { clearingAll = false }) { Text(tr(R.string.action_cancel)) }
            },
        )
    }
    // Confirming only closes the dialog and calls onReset; any refresh of status or usage comes
    // from that callback.
    if (confirming) {
        MikaDialog(
            onDismissRequest = { confirming = false },
            title = { Text(SandboxCopy.RESET_CONFIRM_TITLE) },
            text = { Text(SandboxCopy.RESET_CONFIRM_BODY) },
            confirmButton = {
                TextButton(onClick = { confirming = false; onReset() }) {
                    Text(SandboxCopy.RESET_CONFIRM_ACTION)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text(tr(R.string.action_cancel)) }
            },
        )
    }
}

/**
 * One line of card-level guidance, indented past the leading glyph column, in the hint style.
 */
@Composable
private fun Note(text: String, color: Color) {
    // The start inset is 16 + 44 = 60dp, which lines the note up with the row titles to the right
    // of the icon column.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp + 44.dp, end = 16.dp, bottom = 10.dp),
        color = color,
        style = MikaType.hint,
    )
}

/**
 * The sandbox's sizes, per-workspace rows (busy ones annotated and not clearable), and a
 * clear-all action while any workspace is idle.
 */
@Composable
private fun UsageGroup(
    u: SandboxUsage,
    onClear: (WorkspaceUsage) -> Unit,
    onClearAll: () -> Unit,
) {
    val c = MikaTheme.colors
    GroupLabel(SandboxCopy.USAGE_TITLE)
    GroupCard {
        // usageRows yields label and byte-count pairs, destructured here. Index 0 is flagged first
        // so only the top row is drawn as the card's first row.
        SandboxCopy.usageRows(u).forEachIndexed { i, (label, bytes) ->
            ListRow(
                icon = null,
                title = label,
                first = i == 0,
                trailing = { Text(SandboxCopy.size(bytes), style = MikaType.label, color = c.ink2) },
            )
        }
    }
    if (u.workspaces.isNotEmpty()) {
        GroupCard(modifier = Modifier.padding(top = 8.dp)) {
            // A busy workspace gets the busy subtitle and a null onClick, so it cannot be chosen
            // for clearing.
            u.workspaces.forEachIndexed { i, w ->
                ListRow(
                    icon = null,
                    title = SandboxCopy.workspaceTitle(w),
                    subtitle = if (w.busy) tr(R.string.sandbox_usage_busy) else null,
                    first = i == 0,
                    onClick = if (w.busy) null else ({ onClear(w) }),
                    trailing = { with(UsageGroupWorkspaceRow(w)) { invoke() } },
                )
            }
            // Shown only while at least one workspace is idle. For example, with three workspaces
            // all busy the row is hidden; if one becomes idle it appears.
            if (u.workspaces.any { !it.busy }) {
                ListRow(
                    icon = null,
                    title = SandboxCopy.CLEAR_ALL,
                    titleColor = c.bad,
                    onClick = onClearAll,
                )
            }
        }
    }
    // Drawn whenever usage is loaded, even when the workspace list is empty and the second card is
    // skipped.
    Text(
        text = SandboxCopy.USAGE_NOTE,
        color = c.ink3,
        style = MikaType.hint,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 8.dp),
    )
}
