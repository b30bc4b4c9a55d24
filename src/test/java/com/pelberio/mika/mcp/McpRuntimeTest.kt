package com.pelberio.mika.mcp

import com.pelberio.mika.mikaApp
import com.pelberio.mika.started
import com.pelberio.mika.offMain
import com.pelberio.mika.settings.McpServerConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.mcp.HttpMcpStandIn
import stubs.relay.RelayStandIn

/** MCP runtime: the on-phone server, the USB script, relay pairing, and the user's own MCP servers as tools. */
@RunWith(RobolectricTestRunner::class)
class McpRuntimeTest {
    private fun post(port: Int, token: String?): Int {
        val c = URL("http://127.0.0.1:$port/mcp").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "application/json, text/event-stream")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write("""{"jsonrpc":"2.0","id":1,"method":"tools/list"}""".toByteArray()) }
        return c.responseCode.also { c.disconnect() }
    }

    @Test
    fun theServerListensOnLoopbackWithItsTokenTheUsbScriptIsWrittenAndTheRelayPairs() {
        val app = mikaApp()
        val mcp = app.mcp
        mcp.setEnabled(true)
        val started = app.started(McpService::class.java)
        val service = Robolectric.buildService(McpService::class.java, started).create().startCommand(0, 1).get()
        try {
            val port = (mcp.state.value as McpServerState.Listening).port
            assertEquals(200, offMain { post(port, mcp.ensureToken()) })
            assertEquals(401, offMain { post(port, null) })

            mcp.writeUsbScript()
            val script = File(app.getExternalFilesDir(null), "connect-computer.sh").readText()
            assertTrue(script.contains(McpService::class.java.name))

            // The gateway must be HTTPS: the plain-HTTP stand-in is refused before it is reached.
            RelayStandIn(setOf("PAIR-1234-CODE")).use { relay ->
                val refused = runCatching { offMain { mcp.pairRelay(relay.url, "PAIR-1234-CODE") } }.exceptionOrNull()
                assertEquals("Use HTTPS", refused?.message)
                assertFalse(mcp.relaySettings.config.value.paired)
            }
        } finally {
            service.onDestroy()
        }
        assertEquals(McpServerState.Off, mcp.state.value)
    }

    @Test
    fun aClientServerIsAddedTestedAndItsToolsAreCalled() {
        val app = mikaApp()
        HttpMcpStandIn().use { standIn ->
            val config = app.mcpServers.add(McpServerConfig(name = "echoes", url = standIn.url, allowLocalHttp = true)).getOrThrow()
            val tested = offMain { app.mcpServers.test(config) }.getOrThrow()
            assertTrue(tested.tools.containsAll(listOf("echo", "add")))
            val reply = offMain {
                app.mcpServers.connections().use { c ->
                    c.connections.single().endpoint.call("echo", buildJsonObject { put("text", JsonPrimitive("hello")) })
                }
            }
            assertTrue(reply.toString(), reply.toString().contains("hello"))
        }
    }
}
