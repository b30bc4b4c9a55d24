/*
 * Renders one list row per configured MCP server, reading the server list and a health map keyed
 * by server id from Compose state, so rows recompose when either changes. Tapping a row puts that
 * server into the shared editing state, and the row's trailing switch writes the enabled flag back
 * through the store.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.settings.McpHealth
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaIcons

/** Lista de servidores MCP. */
@Composable
fun ColumnScope.McpServerRows(
    servers: State<List<McpServerConfig>>,
    health: State<Map<String, McpHealth>>,
    editing: MutableState<McpServerConfig?>,
    store: McpServerStore,
) {
    servers.value.forEachIndexed { i, s ->
        val h = health.value[s.id]
        // Servers with transport "stdio" show their command; any other transport shows the url.
        val address = if (s.transport == "stdio") s.command else s.url
        // With no health entry the subtitle is the address; a passing check shows the tool count,
        // a failing one its detail, or empty text when detail is null.
        val subtitle = when {
            h == null -> address
            h.ok -> stringResource(R.string.mcp_servers_status_ok, h.tools.size)
            else -> stringResource(R.string.mcp_servers_status_fail, h.detail.orEmpty())
        }
        ListRow(
            icon = MikaIcons.Link,
            title = s.name,
            subtitle = subtitle,
            first = i == 0,
            // Com estado conhecido, o endereço passa a aparecer como detalhe.
            detail = if (h != null) address else null,
            onClick = { editing.value = s },
            trailing = { ServerRowExtra(s, store) },
        )
    }
}

/** A server row's switch: whether the agent may use the server. */
@Composable
private fun ServerRowExtra(server: McpServerConfig, store: McpServerStore) {
    // The switch reflects server.enabled as passed in; a toggle goes to the store instead of
    // changing local state.
    MikaSwitch(server.enabled, { on -> store.setEnabled(server.id, on) })
}
