/*
 * Holds a full set of SettingsScreen arguments so that exact call can be repeated later: invoke
 * replays them with whatever Composer and Int it is handed.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatus

/**
 * Each constructor field maps one-to-one onto a SettingsScreen parameter in the same order, and
 * the three Int fields are forwarded untouched on every replay, never recomputed.
 */
class SettingsScreenLambda46(
    val store: ProviderStore,
    val status: SystemStatus,
    val androidRelease: String,
    val onFix: (Any?) -> Unit,
    val onBack: () -> Unit,
    val onOpenModels: () -> Unit,
    val onOpenMemory: () -> Unit,
    val autonomous: Boolean,
    val onAutonomous: (Any?) -> Unit,
    val updateVersion: String,
    val onOpenAbout: () -> Unit,
    val mcpServers: McpServerStore,
    val changedMask: Int,
    val changedMask1: Int,
    val defaultMask: Int
) : Function2<Composer, Int, Unit> {
    // The composable call is lowered to the (Composer, Int) form, so invoke replays it with the
    // composer it is handed; the compiler's changed and default masks are not replayed.
    private val call: @Composable () -> Unit = {
        SettingsScreen(store, status, androidRelease, onFix, onBack, onOpenModels, onOpenMemory, autonomous, onAutonomous, updateVersion, onOpenAbout, mcpServers)
    }

    override fun invoke(composer: Composer, changed: Int) {
        @Suppress("UNCHECKED_CAST")
        (call as (Composer, Int) -> Unit)(composer, changed)
    }
}
