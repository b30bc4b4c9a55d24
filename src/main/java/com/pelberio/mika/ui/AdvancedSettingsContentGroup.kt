/*
 * Draws up to four optional navigation rows, for proxy, sandboxRow, computerAccess and
 * mcpServersCount, in a fixed order, skipping any whose value is null. A local flag shared through
 * take() makes sure only the first row actually drawn gets first = true, whatever rows before it
 * are hidden.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons
import androidx.compose.ui.res.stringResource

/**
 * 高级配置区的分组行。各项均可选（按 null 隐藏），
 * 只有第一个实际显示的行以 first = true 绘制。
 */
@Composable
internal fun ColumnScope.AdvancedSettingsContentGroup(proxy: String?,
                                          sandboxRow: SandboxStatus?,
                                          onOpenSandbox: () -> Unit,
                                          computerAccess: Boolean?,
                                          mcpServersCount: Int?,
                                          proxyNote: String?,
                                          onOpenProxy: () -> Unit,
                                          onOpenComputerAccess: () -> Unit,
                                          onOpenMcpServers: () -> Unit) {
    var first = true
    // take() returns the current flag and then clears it, so it yields true exactly once; for
    // example, with proxy null and sandboxRow set, the sandbox row gets true and every later row
    // gets false.
    fun take(): Boolean = first.also { first = false }
    if (proxy != null) {
        ListRow(
            icon = MikaIcons.link,
            title = NetProxyCopy.TITLE,
            subtitle = proxyNote,
            first = take(),
            onClick = onOpenProxy,
        ) {
            // The value text comes from NetProxyCopy.value(proxy), while proxyNote only feeds the
            // subtitle and may be null even when the row is shown.
            RowValue(NetProxyCopy.value(proxy))
            RowChevron()
        }
    }
    if (sandboxRow != null) {
        ListRow(
            icon = MikaIcons.terminal,
            title = stringResource(R.string.settings_sandbox),
            first = take(),
            onClick = onOpenSandbox,
        ) {
            RowValue(sandboxValue(sandboxRow))
            RowChevron()
        }
    }
    if (computerAccess != null) {
        ListRow(
            icon = MikaIcons.desktop,
            title = stringResource(R.string.mcp_title),
            first = take(),
            onClick = onOpenComputerAccess,
        ) {
            // A true computerAccess shows the on label and false shows the off label; null hides
            // the row entirely.
            RowValue(stringResource(if (computerAccess) R.string.state_on else R.string.state_off))
            RowChevron()
        }
    }
    // MCP 服务器：跳转已配置服务器列表，显示已配置条数。
    if (mcpServersCount != null) {
        ListRow(
            icon = MikaIcons.link,
            title = stringResource(R.string.mcp_servers_title),
            first = take(),
            onClick = onOpenMcpServers,
        ) {
            RowValue(stringResource(R.string.mcp_servers_count, mcpServersCount))
            RowChevron()
        }
    }
}
