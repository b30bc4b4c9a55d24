package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RestoreOutcome
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

import kotlinx.coroutines.launch

/**
 * The settings group with the recovery permission switches.
 *
 * Reads its state from [PhoneServices] and owns the busy / result state of a toggle
 * that is in flight, since a failed switch can only be reported here.
 */
@Composable
fun RecoverySwitches() {
    val ctx = LocalContext.current
    // Remembered so the services are looked up once, not on every recomposition.
    val services = remember { PhoneServices.of(ctx) }
    val settings = services.recoverySettings

    val consent by settings.consent.collectAsState()
    val shell by services.shellControl.status.collectAsState()
    val autoFailed by services.recovery.permissions.autoFailed.collectAsState()
    val lastRestore by settings.lastRestore.collectAsState()
    val repaired by services.recovery.accessibilityRepair.last.collectAsState()
    val autoOnBlocked by services.shellManager.wirelessAutoOn.blocked.collectAsState()

    var busy by remember { mutableStateOf<RecoveryCapability?>(null) }
    var error by remember { mutableStateOf<Pair<RecoveryCapability, String>?>(null) }

    // A result message for a switch takes the place of its pending note.
    val pending = RecoveryCapability.entries.mapNotNull { capability ->
        val forThis = error?.takeIf { it.first == capability }?.second
        (forThis
            ?: RecoveryCopy.pending(
                capability,
                consent,
                shell == BuiltinShellStatus.Running || services.shellControl.paired,
                autoFailed,
                services.shellControl.restart,
            ))?.let { capability to it }
    }.toMap()

    // Shown only under the Accessibility row.
    val note = RecoveryCopy.restarted(repaired)
    val autoOnNote = RecoveryCopy.autoOnBlocked(autoOnBlocked)

    // Clearing the old error first means a stale failure message never sits beside a new write;
    // setting busy disables all switches until the result comes back.
    val onToggle: (RecoveryCapability, Boolean) -> Unit = { capability, want ->
        busy = capability
        error = null
        // Runs in the pairing scope, not in the composition's.
        services.pairing.scope.launch {
            val result = services.recovery.permissions.set(capability, want)
            // A null result message clears the error, so the row falls back to its pending note; a
            // non-null one replaces that note for this capability only.
            error = RecoveryCopy.result(result)?.let { capability to it }
            // Cleared last, after the error is set, so the switches come back with the outcome
            // already shown.
            busy = null
        }
    }

    RecoverySection(
        consent = consent,
        busy = busy,
        notes = pending,
        // The settings keep the outcome as text: "ok …" or "failed: reason …".
        lastRestore = lastRestore?.let { if (it.startsWith("ok")) RestoreOutcome.Ok else RestoreOutcome.Failed(it.removePrefix("failed: ")) },
        onToggle = onToggle,
        restartNote = note,
        autoOnNote = autoOnNote,
    )
}

@Composable
fun RecoverySection(
    consent: RecoveryConsent,
    busy: RecoveryCapability?,
    notes: Map<RecoveryCapability, String>,
    lastRestore: RestoreOutcome?,
    onToggle: (RecoveryCapability, Boolean) -> Unit,
    restartNote: String? = null,
    autoOnNote: String? = null,
) {
    GroupCard {
        // The index is used only to mark the first row.
        RecoveryCapability.entries.forEachIndexed { i, capability ->
            val copy = RecoveryCopy.switch(capability)
            val wanted = consent.wants(capability)
            ListRow(
                icon = iconOf(capability),
                title = copy.title,
                // While a write is in flight the sub line says so.
                subtitle = if (capability == busy) RecoveryCopy.WORKING else copy.subtitle,
                first = i == 0,
            ) {
                // Every switch is disabled while any write is in flight, so at most one permission
                // write runs at a time; the switch position follows consent, not the tap.
                MikaSwitch(
                    checked = wanted,
                    onCheckedChange = { onToggle(capability, it) },
                    modifier = Modifier.testTag("recovery-${capability.name}"),
                    enabled = busy == null,
                )
            }

            Note(copy.explain, MikaTheme.colors.ink3)
            // Capabilities with no pending note and no error have no entry, so nothing is drawn.
            notes[capability]?.let { Note(it, MikaTheme.colors.bad) }
            if (capability == RecoveryCapability.Accessibility && restartNote != null) {
                Note(restartNote, MikaTheme.colors.ink3)
            }

            // Outcome of the last restore, once the switch is applied.
            if (capability == RecoveryCapability.RestoreAfterReboot && consent.isApplied(capability)) {
                RecoveryCopy.lastRestore(lastRestore)?.let { Note(it, MikaTheme.colors.warn) }
            }

            // Shown while auto-on is wanted but blocked.
            if (capability == RecoveryCapability.AutoWirelessDebugging && wanted && autoOnNote != null) {
                // Needs both a message and the switch being wanted; a blocked state alone shows
                // nothing.
                Note(autoOnNote, MikaTheme.colors.warn)
            }
        }
    }
}

/** Which symbol a recovery row wears. */
private fun iconOf(c: RecoveryCapability): ImageVector =
    when (c) {
        RecoveryCapability.Accessibility -> MikaIcons.hand
        RecoveryCapability.BatteryWhitelist -> MikaIcons.sun
        RecoveryCapability.RestoreAfterReboot -> MikaIcons.wrench
        RecoveryCapability.AutoWirelessDebugging -> MikaIcons.refresh
    }

/**
 * An indented second line under a switch, so it visibly belongs to the row above.
 */
@Composable
private fun Note(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 60.dp, end = 16.dp, bottom = 10.dp),
        style = MikaType.hint,
        color = color,
    )
}
