package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.core.cap.sandbox.SandboxStatus

/**
 * 引数を束縛したまま [AdvancedSection] を呼び出す内部ヘルパクラス。
 */
internal class AdvancedSectionLambda6(private val status: SandboxStatus, private val networkAllowed: Boolean, private val sandboxEnabled: Boolean, private val onNetworkChange: (Boolean) -> Unit, private val onDismiss: () -> Unit, private val usage: SandboxUsage?, private val onReset: (WorkspaceUsage) -> Unit, private val onClear: () -> Unit, private val changedA: Int, private val changedB: Int): Function2<Composer?, Int, Unit> {
    // The captured values are AdvancedSection's parameters in its order (isolationIssue, onReset,
    // onClearWorkspace and onClearAll under the names above). The composable call is lowered to the
    // (Composer, Int) form, so invoke replays it with the composer it is handed.
    private val call: @Composable () -> Unit = {
        AdvancedSection(
            status,
            networkAllowed,
            sandboxEnabled,
            onNetworkChange,
            onDismiss,
            usage,
            onReset,
            onClear,
        )
    }

    /**
     * Each call repeats AdvancedSection with the same captured arguments; only p0 and p1, the
     * composer and its flags, come from the current pass. changedA and changedB are the compiler's
     * own masks and are not replayed.
     */
    override fun invoke(
        p0: Composer?,
        p1: Int
    ) {
        @Suppress("UNCHECKED_CAST")
        (call as (Composer?, Int) -> Unit)(p0, p1)
    }
}
