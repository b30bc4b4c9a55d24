package com.pelberio.mika.core.shell

/** Everything the setup engine looks at: platform facts and flags the callers gathered. */
data class SetupInputs(
    val developerOptions: Boolean,
    /** `null` when not known. */
    val wirelessDebugging: Boolean?,
    val status: BuiltinShellStatus,
    val discovery: PairingDiscovery = PairingDiscovery.Idle,
    val notificationsAllowed: Boolean = true,
    /** Health of the pairing notification channel. */
    val pairingChannel: PairingChannelHealth = PairingChannelHealth.Ready,
    val repair: Boolean = false,
    val usbDebugging: Boolean = true,
    val accessibility: Boolean = true,
    val accessibilitySkipped: Boolean = false,
    val restrictedSettings: Boolean = false,
    /** Steps the user has marked done on their own. */
    val confirmed: Set<SetupStep> = emptySet(),
    /** A step the user has gone back to redo. */
    val revisit: SetupStep? = null,
    /** There is no wireless-debugging master switch to turn on. */
    val wirelessMissing: Boolean = false,
    /** How long discovery has been looking without finding a port. */
    val stalledMs: Long = 0L,
    /** USB authorization has already been asked once for the current pairing attempt. */
    val usbAsked: Boolean = false,
    /** A helper restart that is blocked or in flight; `None` otherwise. */
    val restart: HelperRestart = HelperRestart.None,
    /** The settings app did not show the developer settings screen when asked. */
    val developerSettingsMissing: Boolean = false,
)
