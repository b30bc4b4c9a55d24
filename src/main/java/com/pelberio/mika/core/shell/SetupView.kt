package com.pelberio.mika.core.shell

/**
 * The one thing the setup screen renders.
 */
data class SetupView(
    val phase: SetupPhase,
    val marks: Map<SetupStep, StepMark>,
    /** The step the view is about; may be null. */
    val current: SetupStep?,
    /** The shell failure to explain, if any. */
    val failure: BuiltinShellStatus.Failed? = null,
    /** A pairing port has been seen this attempt. */
    val portFound: Boolean = false,
    val notifyIssue: PairingNotifyIssue? = null,
    /** Automatic reading is armed for the caller. */
    val autoRead: Boolean = false,
    /** Surface the copy-and-open app-info escape hatch now. */
    val showAppInfo: Boolean = false,
    /** A developer guard is suspected of interfering — an inference. */
    val suspect: SetupSuspect? = null,
    /** The current step was chosen by the user rather than detected. */
    val revisiting: Boolean = false,
    /** There is no wireless master switch to ask to turn on, so USB is the way in. */
    val usbFallback: Boolean = false,
    /** A helper restart is pending or in flight. */
    val restart: HelperRestart = HelperRestart.None,
) {
    /** Either notification problem needs the user to fix notification settings. */
    val needsNotifications get() =
        notifyIssue == PairingNotifyIssue.NotificationsOff || notifyIssue == PairingNotifyIssue.ChannelOff
}
