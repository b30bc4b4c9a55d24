package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.core.cap.sandbox.SandboxStatus

/**
 * 引数を束縛したまま [AdvancedSection] を呼び出す内部ヘルパクラス。
 */
internal class AdvancedSectionLambda6(private val status: SandboxStatus, private val networkAllowed: Boolean, private val isolationIssue: Boolean, private val onNetworkChange: (Boolean) -> Unit, private val onReset: () -> Unit, private val usage: SandboxUsage?, private val onClearWorkspace: (WorkspaceUsage) -> Unit, private val onClearAll: () -> Unit, private val changedMask: Int, private val changedMask1: Int): Function2<Composer?, Int, Unit> {
    // The captured values are AdvancedSection's parameters in its order, under its names. The
    // composable call is lowered to the (Composer, Int) form, so invoke replays it with the
    // composer it is handed.
    private val call: @Composable () -> Unit = {
        AdvancedSection(
            status,
            networkAllowed,
            isolationIssue,
            onNetworkChange,
            onReset,
            usage,
            onClearWorkspace,
            onClearAll,
        )
    }

    /**
     * Each call repeats AdvancedSection with the same captured arguments; only the composer and
     * its flags come from the current pass. changedMask and changedMask1 are the compiler's own
     * masks and are not replayed.
     */
    override fun invoke(
        composer: Composer?,
        changed: Int
    ) {
        @Suppress("UNCHECKED_CAST")
        (call as (Composer?, Int) -> Unit)(composer, changed)
    }
}
