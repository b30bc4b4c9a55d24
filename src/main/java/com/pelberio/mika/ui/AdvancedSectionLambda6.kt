package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.core.cap.sandbox.SandboxStatus

/**
 * 引数を束縛したまま [advancedSectionContent] を呼び出す内部ヘルパクラス。
 */
internal class AdvancedSectionLambda6(private val status: SandboxStatus, private val networkAllowed: Boolean, private val sandboxEnabled: Boolean, private val onNetworkChange: (Boolean) -> Unit, private val onDismiss: () -> Unit, private val usage: SandboxUsage?, private val onReset: (Boolean) -> Unit, private val onClear: () -> Unit, private val changedA: Int, private val changedB: Int): Function2<Composer?, Int, Unit> {
    /**
     * Each call repeats advancedSectionContent with the same captured arguments and the saved
     * changedA and changedB flags; only p0 and p1, the composer and its flags, come from the
     * current pass.
     */
    override fun invoke(
        p0: Composer?,
        p1: Int
    ) {
        com.pelberio.mika.ui.advancedSectionContent(
            status,
            networkAllowed,
            sandboxEnabled,
            onNetworkChange,
            onDismiss,
            usage,
            onReset,
            onClear,
            changedA,
            changedB,
            p0,
            p1,
        )
    }
}
