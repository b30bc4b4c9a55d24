/*
 * Stores the arguments of one AdvancedSettingsContent call and replays that call when invoked with
 * a Composer and an Int, so the advanced settings content can be drawn again from the same inputs.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.pelberio.mika.core.cap.sandbox.SandboxStatus

class SettingsScreenLambda55(
    val onBack: () -> Unit,
    val proxy: String,
    val proxyNote: String,
    val onOpenProxy: () -> Unit,
    val sandbox: SandboxStatus,
    val onOpenSandbox: () -> Unit,
    val showRecovery: Boolean,
    val onOpenRecovery: () -> Unit,
    val computerAccess: Boolean?,
    val onOpenComputerAccess: () -> Unit,
    val mcpServersCount: Int?,
    val onOpenMcpServers: () -> Unit,
    val showDeveloper: Boolean,
    val onOpenDeveloper: () -> Unit,
    val changedMask: Int,
    val changedMask1: Int,
    val defaultMask: Int
) : Function2<Composer, Int, Unit> {
    // Arguments are positional and follow AdvancedSettingsContent's parameter order. The
    // composable call is lowered to the (Composer, Int) form, so invoke replays it with the
    // composer it is handed; the compiler's changed and default masks are not replayed.
    private val call: @Composable () -> Unit = {
        AdvancedSettingsContent(onBack, proxy, proxyNote, onOpenProxy, sandbox, onOpenSandbox, showRecovery, onOpenRecovery, computerAccess, onOpenComputerAccess, mcpServersCount, onOpenMcpServers, showDeveloper, onOpenDeveloper)
    }

    override fun invoke(composer: Composer, changed: Int) {
        @Suppress("UNCHECKED_CAST")
        (call as (Composer, Int) -> Unit)(composer, changed)
    }
}
