package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RepairOutcome
import com.pelberio.mika.core.shell.PermissionResult
import com.pelberio.mika.core.shell.RestoreOutcome
import com.pelberio.mika.i18n.tr

/** 自动恢复（重启后恢复、无障碍修复等）开关的文案。 */
object RecoveryCopy {
    val WORKING: String get() = tr(R.string.recovery_working)

    /** A switch's title, its line under the title, and the longer explanation under the row. */
    data class Switch(val title: String, val subtitle: String, val explain: String)

    fun switch(capability: RecoveryCapability): Switch = when (capability) {
        RecoveryCapability.Accessibility -> Switch(
            tr(R.string.recovery_accessibility_title), tr(R.string.recovery_accessibility_subtitle),
            tr(R.string.recovery_accessibility_explain),
        )
        RecoveryCapability.AutoWirelessDebugging -> Switch(
            tr(R.string.recovery_wireless_title), tr(R.string.recovery_wireless_subtitle),
            tr(R.string.recovery_wireless_explain),
        )
        RecoveryCapability.BatteryWhitelist -> Switch(
            tr(R.string.recovery_battery_title), tr(R.string.recovery_battery_subtitle),
            tr(R.string.recovery_battery_explain),
        )
        RecoveryCapability.RestoreAfterReboot -> Switch(
            tr(R.string.recovery_reboot_title), tr(R.string.recovery_reboot_subtitle),
            tr(R.string.recovery_reboot_explain),
        )
        else -> Switch(capability.name, "", "")
    }

    /**
     * What still stands between a wanted switch and its effect: the phone helper not running, an
     * automatic grant that failed, or a helper restart under way. Null when nothing is pending.
     */
    fun pending(
        capability: RecoveryCapability,
        consent: RecoveryConsent,
        shellReady: Boolean,
        autoFailed: Any?,
        restart: HelperRestart,
    ): String? = when {
        !consent.wants(capability) -> null
        (autoFailed as? Collection<*>)?.contains(capability) == true || autoFailed == capability ->
            tr(R.string.recovery_pending_failed)
        restart != HelperRestart.None -> tr(R.string.recovery_pending_restart)
        !shellReady -> tr(R.string.recovery_pending_helper)
        else -> null
    }

    /** Shown under the accessibility row once the service was restarted for the user. */
    fun restarted(repaired: RepairOutcome?): String? = repaired?.takeIf { it.restarted }?.let { tr(R.string.recovery_restarted) }

    /** Shown when turning on wireless debugging by itself is blocked on this phone. */
    fun autoOnBlocked(blocked: Any?): String? =
        if (blocked == null || blocked == false) null else tr(R.string.recovery_auto_on_blocked)

    /** A failed switch write, as a message; null when it went through. */
    fun result(result: PermissionResult): String? = when (result) {
        PermissionResult.Done -> null
        is PermissionResult.Failed -> tr(R.string.recovery_result_failed)
    }

    /** The last restore after a reboot, when it did not fully succeed. */
    fun lastRestore(outcome: RestoreOutcome?): String? =
        outcome?.takeIf { it is RestoreOutcome.Failed }?.let { tr(R.string.recovery_last_restore_failed) }
}
