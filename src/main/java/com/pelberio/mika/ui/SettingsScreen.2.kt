package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.PageScaffold

/**
 * Each null parameter hides its row, and the two flags decide whether the maintenance and
 * developer groups appear. Groups keep a fixed order.
 */
@Composable
fun AdvancedSettingsContent(
    onBack: () -> Unit,
    proxy: String? = null,
    proxyNote: String? = null,
    onOpenProxy: () -> Unit = {},
    sandbox: SandboxStatus? = null, // null/不支持 → 不出该行
    onOpenSandbox: () -> Unit = {},
    showRecovery: Boolean = true, // true → 出维护组
    onOpenRecovery: () -> Unit = {},
    computerAccess: Boolean? = null,
    onOpenComputerAccess: () -> Unit = {},
    mcpServersCount: Int? = null,
    onOpenMcpServers: () -> Unit = {},
    showDeveloper: Boolean = false, // true → 出开发者组
    onOpenDeveloper: () -> Unit = {},
) {
    PageScaffold(stringResource(R.string.settings_advanced), onBack) {
        // ── 连接（联网代理 / 任务沙箱 / 电脑端 / MCP 服务器）──
        val sandboxRow = sandbox?.takeIf { it !is SandboxStatus.Unsupported }
        // The header and card appear only when at least one row has something to show. An
        // Unsupported sandbox counts as absent, so on its own it never brings up this group.
        if (proxy != null || sandboxRow != null || computerAccess != null || mcpServersCount != null) {
            GroupLabel(stringResource(R.string.settings_connections))
            GroupCard {
                // Passes sandboxRow instead of sandbox, so an Unsupported status never reaches the
                // rows.
                AdvancedSettingsConnections(
                    proxy = proxy,
                    sandbox = sandboxRow,
                    onOpenSandbox = onOpenSandbox,
                    computerAccess = computerAccess,
                    mcpServersCount = mcpServersCount,
                    proxyNote = proxyNote,
                    onOpenProxy = onOpenProxy,
                    onOpenComputerAccess = onOpenComputerAccess,
                    onOpenMcpServers = onOpenMcpServers,
                )
            }
        }

        // ── 维护 ──
        if (showRecovery) {
            GroupLabel(stringResource(R.string.settings_maintenance))
            GroupCard { AdvancedSettingsMaintenance(onOpenRecovery = onOpenRecovery) }
        }

        // ── 开发者 ──
        if (showDeveloper) {
            GroupLabel(stringResource(R.string.settings_developer_group))
            GroupCard { AdvancedSettingsDeveloper(onOpenDeveloper = onOpenDeveloper) }
        }
    }
}
