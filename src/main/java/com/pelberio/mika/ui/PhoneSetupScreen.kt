package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.bridge.PhoneDiagnosticsActivity
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.setup.PairingChannel
import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupInputs
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.StepItem
import com.pelberio.mika.ui.components.StepState
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.launch

/**
 * Setting up phone control: the steps from developer options to accessibility, judged by
 * [PhoneSetupFlow] from [status] and what the user marked done. [repair] shows the pairing steps
 * again for a re-pair; in [onboarding] the page offers to finish later. [onClose] leaves the page.
 */
@Composable
fun PhoneSetupScreen(
    status: SystemStatus,
    repair: Boolean,
    onFix: (Fix) -> Unit,
    onboarding: Boolean,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val services = remember { PhoneServices.of(context) }
    val control = services.shellControl
    val discovery by control.pairingDiscovery.collectAsState()
    val scope = rememberCoroutineScope()
    var confirmed by remember { mutableStateOf(emptySet<SetupStep>()) }
    var revisit by remember { mutableStateOf<SetupStep?>(null) }
    var accessibilitySkipped by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    var usbAsked by remember { mutableStateOf(false) }
    val usbCommand = remember { (context.applicationContext as MikaApp).mcp.usbCommand() }

    // A re-pair starts the coordinator's repair, so the pairing steps show as to do again; leaving
    // the page ends it.
    DisposableEffect(repair) {
        if (repair) services.pairing.startRepair()
        onDispose { if (repair) services.pairing.cancelRepair() }
    }

    val view = PhoneSetupFlow.view(
        SetupInputs(
            developerOptions = status.developerOptions,
            wirelessDebugging = status.wirelessDebugging,
            status = status.builtinShell,
            discovery = discovery,
            notificationsAllowed = status.notificationsAllowed,
            pairingChannel = status.pairingChannel,
            repair = repair,
            usbDebugging = status.usbDebugging,
            accessibility = status.accessibility == AccessibilityState.On,
            accessibilitySkipped = accessibilitySkipped,
            restrictedSettings = status.restrictedSettings,
            confirmed = confirmed,
            revisit = revisit,
            wirelessMissing = status.wirelessDebuggingMissing,
            usbAsked = usbAsked,
            restart = status.helperRestart,
            developerSettingsMissing = status.developerSettingsMissing,
        ),
    )
    val unavailable = PhoneSetupFlow.unavailable(
        status.developerSettingsMissing, status.wirelessDebuggingMissing, status.builtinShell, status.helperRestart,
    )

    PageScaffold(PhoneSetupCopy.TITLE, onClose, Modifier.testTag("phone-setup")) {
        Text(PhoneSetupCopy.INTRO, style = MikaType.caption, color = MikaTheme.colors.ink3, modifier = Modifier.padding(bottom = 12.dp))
        if (unavailable != null) {
            StateCard(MikaIcons.exclaim, PhoneSetupCopy.UNAVAILABLE, PhoneSetupCopy.UNAVAILABLE_REASON, TileTone.Warn)
        }
        if (view.phase == SetupPhase.Done) {
            StateCard(
                icon = MikaIcons.check,
                title = PhoneSetupCopy.SUCCESS_LINE,
                subtitle = PhoneSetupCopy.successNote(view.restart),
                tone = TileTone.Ok,
                trailing = { MikaButton(PhoneSetupCopy.START_USING, onClose, kind = ButtonKind.Tonal, size = ButtonSize.Small) },
            )
        }
        GroupCard {
            with(
                PhoneSetupStepList(
                    view = view,
                    onRevisit = { revisit = it },
                    canRevisit = view.phase != SetupPhase.Connecting,
                    onStepAction = { step -> openStep(context, services, step) },
                    onFailureFix = { fix ->
                        when (fix) {
                            BuiltinShellFix.Retry -> services.pairing.begin()
                            BuiltinShellFix.RePair -> services.pairing.startRepair()
                            BuiltinShellFix.OpenWifi -> open(context, Intent(Settings.ACTION_WIFI_SETTINGS))
                            BuiltinShellFix.OpenWirelessDebugging ->
                                open(context, Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                            BuiltinShellFix.RunUsbCommand -> copy(context, usbCommand)
                        }
                    },
                    onAllowNotifications = { onFix(Fix.AllowNotifications) },
                    onOpenPairingChannel = {
                        open(
                            context,
                            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                .putExtra(Settings.EXTRA_CHANNEL_ID, PairingChannel.IDS.first()),
                        )
                    },
                    headsUpLowered = status.attentionLowered,
                    onOpenHeadsUp = { onFix(Fix.OpenAttentionChannel) },
                    onConfirmStep = { step ->
                        confirmed = confirmed + step
                        if (revisit == step) revisit = null
                    },
                    onSubmit = { code, port -> services.pairing.submit(code, port) },
                    onAppInfo = {
                        open(
                            context,
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                        )
                    },
                    onSkipAccessibility = { accessibilitySkipped = true },
                    onDiagnostics = {
                        open(context, Intent(context, PhoneDiagnosticsActivity::class.java).putExtra("page", "selfcheck"))
                    },
                    onConnectPort = { port ->
                        scanning = true
                        scope.launch {
                            try {
                                PhoneSetupConnectPort(services, port)()
                            } catch (e: Exception) {
                                if (e is kotlinx.coroutines.CancellationException) throw e
                            } finally {
                                scanning = false
                            }
                        }
                    },
                    scanning = scanning,
                    usbCommand = usbCommand,
                    onCopyUsbCommand = { copy(context, usbCommand) },
                    onAskUsb = { usbAsked = true },
                ),
            ) { invoke() }
        }
        if (view.revisiting) FooterNote(PhoneSetupCopy.REVISIT_NOTE)
        FooterNote(PhoneSetupCopy.SKIP_NOTE)
        if (onboarding && view.phase != SetupPhase.Done) {
            MikaButton(PhoneSetupCopy.LATER, onClose, Modifier.fillMaxWidth().padding(top = 8.dp), kind = ButtonKind.Text)
        }
    }
}

/** A done step can be gone back to, except the one shown now. */
internal fun phoneSetupContentRevisitable(canRevisit: Boolean, view: SetupView, step: SetupStep): Boolean =
    canRevisit && view.marks[step] == StepMark.Done && step != view.current

/** One step on the setup timeline: its mark, its title, a way back when done, and its detail while current. */
@Composable
internal fun StepRow(
    step: SetupStep,
    mark: StepMark,
    isCurrent: Boolean,
    isFirst: Boolean,
    onRevisit: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = MikaTheme.colors
    val copy = PhoneSetupCopy.step(step)
    val state = when (mark) {
        StepMark.Done -> StepState.Done
        StepMark.Current -> StepState.Run
        StepMark.Todo -> StepState.Dim
        StepMark.Unknown -> StepState.Wait
    }
    StepItem(state, first = isFirst, last = step == SetupStep.entries.last(), modifier = Modifier.testTag("setup-step-${step.name}")) {
        Column(Modifier.fillMaxWidth().padding(end = 16.dp, top = 8.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(copy.title, style = MikaType.body, color = if (mark == StepMark.Todo) c.ink3 else c.ink)
                    if (!isCurrent) Text(copy.brief, style = MikaType.caption, color = c.ink3)
                }
                if (onRevisit != null) TextButton(onClick = onRevisit) { Text(PhoneSetupCopy.REVISIT_BACK) }
            }
            if (isCurrent) content()
        }
    }
}

/** What the current step asks of the user: its text, its buttons, and the inputs pairing needs. */
@Composable
internal fun ColumnScope.PhoneSetupStepDetail(
    step: SetupStep,
    view: SetupView,
    onStepAction: (SetupStep) -> Unit,
    onFailureFix: (BuiltinShellFix) -> Unit,
    onAllowNotifications: () -> Unit,
    onOpenPairingChannel: () -> Unit,
    headsUpLowered: Boolean,
    onOpenHeadsUp: () -> Unit,
    onConfirmStep: (SetupStep) -> Unit,
    onSubmit: (String, Int) -> Unit,
    onAppInfo: () -> Unit,
    onSkipAccessibility: () -> Unit,
    onRevisit: (SetupStep) -> Unit,
    onDiagnostics: () -> Unit,
    onConnectPort: (Int) -> Unit,
    scanning: Boolean,
    usbCommand: String,
    onCopyUsbCommand: () -> Unit,
    onAskUsb: () -> Unit,
) {
    val c = MikaTheme.colors
    val copy = PhoneSetupCopy.step(step)
    Text(copy.body, style = MikaType.caption, color = c.ink2, modifier = Modifier.padding(top = 4.dp))
    view.suspect?.takeIf { it.step == step || view.current == step }?.let { s ->
        Text(PhoneSetupCopy.suspect(s), style = MikaType.caption, color = c.warn, modifier = Modifier.padding(top = 4.dp))
        TextButton(onClick = { onRevisit(s.step) }) { Text(PhoneSetupCopy.goBackTo(s.step)) }
    }
    view.failure?.let { f ->
        val failure = PhoneSetupCopy.failure(f.reason)
        Text(failure.title, style = MikaType.body, color = c.bad, modifier = Modifier.padding(top = 6.dp))
        Text(failure.body, style = MikaType.caption, color = c.ink2)
        RowActions {
            TextButton(onClick = { onFailureFix(f.fix) }) { Text(PhoneSetupCopy.fixLabel(f.fix)) }
            TextButton(onClick = onDiagnostics) { Text(PhoneSetupCopy.DIAGNOSTICS) }
        }
    }
    if (step == SetupStep.PairingCode) {
        if (view.needsNotifications) {
            Text(PhoneSetupCopy.NEED_NOTIFICATIONS, style = MikaType.caption, color = c.warn, modifier = Modifier.padding(top = 4.dp))
            RowActions {
                TextButton(onClick = onAllowNotifications) { Text(PhoneSetupCopy.ALLOW_NOTIFICATIONS) }
                TextButton(onClick = onOpenPairingChannel) { Text(PhoneSetupCopy.OPEN_PAIRING_CHANNEL) }
            }
        }
        if (headsUpLowered) {
            Text(PhoneSetupCopy.HEADS_UP_LOWERED, style = MikaType.caption, color = c.warn)
            TextButton(onClick = onOpenHeadsUp) { Text(PhoneSetupCopy.OPEN_HEADS_UP) }
        }
        Text(
            if (view.autoRead) PhoneSetupCopy.AUTO_READ_HINT else PhoneSetupCopy.AUTO_READ_FALLBACK,
            style = MikaType.caption, color = c.ink3, modifier = Modifier.padding(top = 4.dp),
        )
        if (view.portFound) Text(PhoneSetupCopy.PORT_FOUND, style = MikaType.caption, color = c.ok)
        PairingInputs(onSubmit)
    }
    if (step == SetupStep.Connect) {
        if (scanning) Text(PhoneSetupCopy.SCANNING_PORTS, style = MikaType.caption, color = c.ink3)
        ConnectPortInput(enabled = !scanning, onConnectPort = onConnectPort)
    }
    if (view.usbFallback && step == SetupStep.UsbDebugging) {
        val (title, body) = PhoneSetupCopy.usbCard(view.restart)
        Text(title, style = MikaType.body, color = c.ink, modifier = Modifier.padding(top = 6.dp))
        Text(body, style = MikaType.caption, color = c.ink2)
        CommandText(usbCommand)
        RowActions { TextButton(onClick = onCopyUsbCommand) { Text(PhoneSetupCopy.USB_COPY) } }
    } else if (step == SetupStep.UsbDebugging) {
        TextButton(onClick = onAskUsb) { Text(PhoneSetupCopy.USB_ASK) }
    }
    if (step == SetupStep.Accessibility && view.showAppInfo) {
        TextButton(onClick = onAppInfo) { Text(PhoneSetupCopy.APP_INFO) }
    }
    RowActions {
        copy.action?.let { label ->
            MikaButton(label, { onStepAction(step) }, size = ButtonSize.Small)
        }
        MikaButton(copy.done, { onConfirmStep(step) }, kind = ButtonKind.Tonal, size = ButtonSize.Small)
        if (step == SetupStep.Accessibility) {
            MikaButton(PhoneSetupCopy.ACCESSIBILITY_SKIP, onSkipAccessibility, kind = ButtonKind.Text, size = ButtonSize.Small)
        }
    }
}

/** The pairing code and port from the wireless-debugging pairing dialog. */
@Composable
private fun PairingInputs(onSubmit: (String, Int) -> Unit) {
    var code by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    val codeOk = code.length == 6 && code.all(Char::isDigit)
    val portValue = port.toIntOrNull()?.takeIf { it in 1..65535 }
    InputRow(PhoneSetupCopy.CODE_LABEL, code, { code = it.filter(Char::isDigit).take(6) }, "000000", first = true, keyboard = KeyboardType.Number)
    InputRow(PhoneSetupCopy.PORT_LABEL, port, { port = it.filter(Char::isDigit).take(5) }, PhoneSetupCopy.PORT_HINT, keyboard = KeyboardType.Number)
    if (code.isNotEmpty() && !codeOk) Text(PhoneSetupCopy.CODE_INVALID, style = MikaType.caption, color = MikaTheme.colors.bad)
    if (port.isNotEmpty() && portValue == null) Text(PhoneSetupCopy.PORT_INVALID, style = MikaType.caption, color = MikaTheme.colors.bad)
    RowActions {
        TextButton(onClick = { if (codeOk && portValue != null) onSubmit(code, portValue) }, enabled = codeOk && portValue != null) {
            Text(PhoneSetupCopy.SUBMIT)
        }
    }
}

/** The wireless-debugging port to connect to, when it is not found on its own. */
@Composable
private fun ConnectPortInput(enabled: Boolean, onConnectPort: (Int) -> Unit) {
    var port by remember { mutableStateOf("") }
    val value = port.toIntOrNull()?.takeIf { it in 1..65535 }
    InputRow(PhoneSetupCopy.CONNECT_PORT_LABEL, port, { port = it.filter(Char::isDigit).take(5) }, PhoneSetupCopy.CONNECT_PORT_HINT, first = true, keyboard = KeyboardType.Number)
    RowActions {
        TextButton(onClick = { value?.let(onConnectPort) }, enabled = enabled && value != null) { Text(PhoneSetupCopy.CONNECT_PORT_SUBMIT) }
    }
}

/** Opens the system page a step is done on; pairing also starts watching for the code. */
private fun openStep(context: Context, services: PhoneServices, step: SetupStep) {
    when (step) {
        SetupStep.DeveloperOptions -> open(context, Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
        SetupStep.UsbDebugging, SetupStep.WirelessDebugging ->
            open(context, Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        SetupStep.PairingCode -> {
            services.pairing.begin()
            open(context, Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        }
        SetupStep.Connect -> Unit
        SetupStep.Accessibility -> open(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }
}

private fun open(context: Context, intent: Intent) {
    runCatching { context.startActivity(intent) }
}

private fun copy(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("xingling", text))
    Toast.makeText(context, PhoneSetupCopy.USB_COPIED, Toast.LENGTH_SHORT).show()
}
