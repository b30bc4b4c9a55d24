/*
 * Stores the arguments of one AdvancedSettingsContent call and replays that call when invoked with
 * a Composer and an Int, so the advanced settings content can be drawn again from the same inputs.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.core.cap.sandbox.SandboxStatus

class SettingsScreenLambda55(
    val `$onBack`: () -> Unit,
    val `$title`: String,
    val `$subtitle`: String,
    val `$onOpenProxy`: () -> Unit,
    val `$sandboxStatus`: SandboxStatus,
    val `$onOpenSandbox`: () -> Unit,
    val `$enabled`: Boolean,
    val `$onToggleEnabled`: () -> Unit,
    val `$computerAccessEnabled`: Boolean?,
    val `$onOpenComputerAccess`: () -> Unit,
    val `$mcpServersCount`: Int?,
    val `$onOpenMcpServers`: () -> Unit,
    val `$compactApiEnabled`: Boolean,
    val `$onOpenRecovery`: () -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$default`: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional and follow AdvancedSettingsContent's parameter order; the
        // stored $changed, $changed1 and $default go before the composer, and the Int given to
        // invoke goes last.
        AdvancedSettingsContent(`$onBack`, `$title`, `$subtitle`, `$onOpenProxy`, `$sandboxStatus`, `$onOpenSandbox`, `$enabled`, `$onToggleEnabled`, `$computerAccessEnabled`, `$onOpenComputerAccess`, `$mcpServersCount`, `$onOpenMcpServers`, `$compactApiEnabled`, `$onOpenRecovery`, `$changed`, `$changed1`, `$default`, composer, changed)
    }
}
