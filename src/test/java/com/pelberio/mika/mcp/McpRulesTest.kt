package com.pelberio.mika.mcp

import com.pelberio.mika.mikaApp
import com.pelberio.mika.started
import com.pelberio.mika.settings.McpServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the MCP runtime: which client servers may be added, and a relay switched on without a pairing. */
@RunWith(RobolectricTestRunner::class)
class McpRulesTest {
    @Test
    fun plainHttpOnlyForLocalHostsTheUserOptedInMetadataHostsNeverAndStdioCommandsOnOneLine() {
        val store = mikaApp().mcpServers
        fun check(url: String, local: Boolean = false) = store.validate(McpServerConfig(name = "s", url = url, allowLocalHttp = local))
        assertEquals("HTTP is only allowed for local/private servers after enabling it", check("http://192.168.1.5:8080/mcp"))
        assertNull(check("http://192.168.1.5:8080/mcp", local = true))
        assertEquals("HTTP is only allowed for local/private hosts", check("http://example.com/mcp", local = true))
        assertEquals("this host is not allowed", check("https://169.254.169.254/latest"))
        assertEquals("URL must not contain user info", check("https://me:pw@example.com/mcp"))
        assertEquals("command must be one line", store.validate(McpServerConfig(name = "s", transport = "stdio", command = "node a.js\nrm -rf /")))
        assertTrue(store.add("s", "http://example.com/mcp").isFailure)
        assertTrue(store.servers.value.isEmpty())
    }

    @Test
    fun aRelaySwitchedOnWithoutAPairingIsSwitchedOffAndTheServiceStops() {
        val app = mikaApp()
        app.mcp.setRelayEnabled(true)
        val start = app.started(McpService::class.java)
        val service = Robolectric.buildService(McpService::class.java, start).create().startCommand(0, 1).get()
        assertFalse(app.mcp.relaySettings.config.value.enabled)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(McpServerState.Off, app.mcp.state.value)
    }
}
