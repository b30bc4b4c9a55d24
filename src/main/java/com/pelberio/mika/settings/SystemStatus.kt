/*
 * Groups device and app conditions into one immutable value that a caller builds, compares and
 * copies as a whole, using the equality and copy that data classes generate.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PairingChannelHealth

/**
 * Only the first four properties are required; the rest default to false, except usbDebugging,
 * which defaults to true, the importance values, which default to null, and the pairing channel
 * and helper restart defaults.
 */
data class SystemStatus(
    val sdkInt: Int,
    val builtinShell: BuiltinShellStatus,
    val accessibility: AccessibilityState,
    val notificationsAllowed: Boolean,
    val attentionLowered: Boolean = false,
    val resultLowered: Boolean = false,
    val pairingChannel: PairingChannelHealth = PairingChannelHealth.Ready,
    val attentionImportance: Int? = null,
    val resultImportance: Int? = null,
    val progressImportance: Int? = null,
    val developerOptions: Boolean = false,
    val wirelessDebugging: Boolean = false,
    val wirelessDebuggingMissing: Boolean = false,
    val developerSettingsMissing: Boolean = false,
    val usbDebugging: Boolean = true,
    val restrictedSettings: Boolean = false,
    val helperRestart: HelperRestart = HelperRestart.None,
    val userLocked: Boolean = false,
)
