package com.pelberio.mika.core.shell

/**
 * The phone-control setup as one view: which steps are done, the one to do now, and what stands
 * in the way. Steps are judged from what the platform reports, with the user's own "done" marks
 * filling in what cannot be read.
 */
object PhoneSetupFlow {
    /** How long discovery may look without finding the pairing port before wireless debugging is suspected. */
    const val STALL_MS = 30_000L

    /** A re-pair under way shows as not paired, so the pairing steps come back. */
    fun effectiveStatus(status: BuiltinShellStatus, repairing: Boolean): BuiltinShellStatus =
        if (repairing && status == BuiltinShellStatus.Running) BuiltinShellStatus.NotPaired else status

    /** Why phone setup cannot work on this phone as it stands, or null. */
    fun unavailable(
        developerSettingsMissing: Boolean,
        wirelessMissing: Boolean,
        status: BuiltinShellStatus,
        restart: HelperRestart,
    ): String? = when {
        status == BuiltinShellStatus.Running -> null
        developerSettingsMissing -> "developer options cannot be opened on this phone"
        wirelessMissing && restart != HelperRestart.UsbCommand -> "no wireless debugging; the helper must be started with the USB command"
        else -> null
    }

    fun view(i: SetupInputs): SetupView {
        val status = effectiveStatus(i.status, i.repair)
        val running = status == BuiltinShellStatus.Running
        val connected = running || i.status == BuiltinShellStatus.Running && !i.repair
        val marks = LinkedHashMap<SetupStep, StepMark>()
        fun mark(step: SetupStep, done: Boolean?) {
            marks[step] = when {
                done == true || step in i.confirmed -> StepMark.Done
                done == null -> StepMark.Unknown
                else -> StepMark.Todo
            }
        }
        mark(SetupStep.DeveloperOptions, i.developerOptions || connected)
        mark(SetupStep.UsbDebugging, if (i.wirelessMissing) i.usbDebugging || connected else true)
        mark(SetupStep.WirelessDebugging, if (i.wirelessMissing || connected) true else i.wirelessDebugging)
        mark(SetupStep.PairingCode, connected || status == BuiltinShellStatus.Connecting)
        mark(SetupStep.Connect, connected)
        mark(SetupStep.Accessibility, i.accessibility || i.accessibilitySkipped)
        val revisit = i.revisit
        val current = revisit ?: SetupStep.entries.firstOrNull { marks[it] != StepMark.Done }
        current?.let { if (marks[it] != StepMark.Done || revisit != null) marks[it] = StepMark.Current }
        val phase = when {
            status is BuiltinShellStatus.Failed -> SetupPhase.Failed
            status == BuiltinShellStatus.Connecting -> SetupPhase.Connecting
            current == null -> SetupPhase.Done
            else -> SetupPhase.Steps
        }
        val notifyIssue = when {
            !i.notificationsAllowed -> PairingNotifyIssue.NotificationsOff
            i.pairingChannel == PairingChannelHealth.Blocked -> PairingNotifyIssue.ChannelOff
            else -> null
        }
        val suspect = when {
            i.developerSettingsMissing && marks[SetupStep.DeveloperOptions] != StepMark.Done ->
                SetupSuspect(SetupStep.DeveloperOptions, unreadable = false)
            current == SetupStep.PairingCode && i.stalledMs >= STALL_MS ->
                SetupSuspect(SetupStep.WirelessDebugging, unreadable = i.wirelessDebugging == null)
            else -> null
        }
        return SetupView(
            phase = phase,
            marks = marks,
            current = current,
            failure = status as? BuiltinShellStatus.Failed,
            portFound = i.discovery is PairingDiscovery.Found,
            notifyIssue = notifyIssue,
            autoRead = current == SetupStep.PairingCode && !i.wirelessMissing,
            showAppInfo = current == SetupStep.Accessibility && i.restrictedSettings,
            suspect = suspect,
            revisiting = revisit != null,
            usbFallback = i.wirelessMissing,
            restart = i.restart,
        )
    }
}
