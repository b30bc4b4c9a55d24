package com.pelberio.mika.core.device

/**
 * The phone's lock state: screen on ([interactive]), lock screen showing, device locked, whether a
 * credential is set ([secure]), whether the unlock helper is there, whether the user's storage is
 * unlocked, and whether Mika can work on the screen now ([ready]).
 */
data class DeviceState(
    val interactive: Boolean,
    val keyguardShowing: Boolean,
    val deviceLocked: Boolean,
    val secure: Boolean,
    val helperAvailable: Boolean,
    val userUnlocked: Boolean,
) {
    val ready: Boolean get() = interactive && !keyguardShowing && !deviceLocked && userUnlocked
}
