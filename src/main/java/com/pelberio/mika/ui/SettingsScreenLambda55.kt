/*
 * Stores the arguments of one AdvancedSettingsContent call and replays that call when invoked with
 * a Composer and an Int, so the advanced settings content can be drawn again from the same inputs.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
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
    // Arguments are positional and follow AdvancedSettingsContent's parameter order. The
    // composable call is lowered to the (Composer, Int) form, so invoke replays it with the
    // composer it is handed; the compiler's $changed and $default masks are not replayed.
    private val call: @Composable () -> Unit = {
        AdvancedSettingsContent(`$onBack`, `$title`, `$subtitle`, `$onOpenProxy`, `$sandboxStatus`, `$onOpenSandbox`, `$enabled`, `$onToggleEnabled`, `$computerAccessEnabled`, `$onOpenComputerAccess`, `$mcpServersCount`, `$onOpenMcpServers`, `$compactApiEnabled`, `$onOpenRecovery`)
    }

    override fun invoke(composer: Composer, changed: Int) {
        @Suppress("UNCHECKED_CAST")
        (call as (Composer, Int) -> Unit)(composer, changed)
    }
}
