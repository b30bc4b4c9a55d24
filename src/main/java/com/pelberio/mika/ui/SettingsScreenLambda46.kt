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
    val `$store`: ProviderStore,
    val `$status`: SystemStatus,
    val `$subtitle`: String,
    val `$onSelect`: (Any?) -> Unit,
    val `$onEdit`: () -> Unit,
    val `$onAdd`: () -> Unit,
    val `$onRefresh`: () -> Unit,
    val `$enabled`: Boolean,
    val `$onToggle`: (Any?) -> Unit,
    val `$label`: String,
    val `$onOpenMcp`: () -> Unit,
    val `$mcpServerStore`: McpServerStore,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$default`: Int
) : Function2<Composer, Int, Unit> {
    // The composable call is lowered to the (Composer, Int) form, so invoke replays it with the
    // composer it is handed; the compiler's $changed and $default masks are not replayed.
    private val call: @Composable () -> Unit = {
        SettingsScreen(`$store`, `$status`, `$subtitle`, `$onSelect`, `$onEdit`, `$onAdd`, `$onRefresh`, `$enabled`, `$onToggle`, `$label`, `$onOpenMcp`, `$mcpServerStore`)
    }

    override fun invoke(composer: Composer, changed: Int) {
        @Suppress("UNCHECKED_CAST")
        (call as (Composer, Int) -> Unit)(composer, changed)
    }
}
