package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.assembly.McpClientProvider
import com.pelberio.mika.core.assembly.RunAssembler
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.mcp.HttpMcpStandIn
import stubs.mcp.SseMcpStandIn
import stubs.mcp.StdioMcpStandIn

/** External MCP servers as a run's tools, over streamable HTTP, legacy SSE and stdio, against the MCP stand-ins. */
class McpEndpointsTest {
    private val http = OkHttpClient()

    private fun tools(e: McpEndpoint, budget: Long? = null, trust: McpTrust = McpTrust.Restricted): ToolDispatcher =
        RunAssembler(listOf(McpClientProvider(McpConnection(e, maxCostUnits = budget, trust = trust))))
            .assemble(RunSpec(RunId("r1"), "add numbers"), ToolConfig(), false, emptyMap(), emptyMap(), emptyMap(), emptyMap())

    private fun ToolDispatcher.call(name: String, args: String) = runBlocking { executeRead(Part.ToolCall("c", name, args), 1).content }

    private fun http(url: String) = runBlocking { HttpMcpEndpoint.connect("calc", url, http, clientName = "xingling", clientVersion = "1") }

    @Test
    fun serverToolsAnswerOverHttpLegacySseAndStdio() {
        val stdio = StdioMcpStandIn()
        // Starts the server as the sandbox would, here on the stand-in's streams.
        val launcher = object : McpStdioLauncher {
            override suspend fun launch(command: String, args: List<String>) = object : McpStdioProcess {
                override val stdin = stdio.stdin
                override val stdout = stdio.stdout
                override val stderr = stdio.stderr
                override fun close() = stdio.close()
            }
        }
        HttpMcpStandIn(sseReplies = true).use { h ->
            SseMcpStandIn().use { s ->
                val endpoints = runBlocking {
                    listOf(
                        HttpMcpEndpoint.connect("calc", h.url, http, clientName = "xingling", clientVersion = "1"),
                        LegacySseMcpEndpoint.connect("calc", s.url, http, clientName = "xingling", clientVersion = "1"),
                        StdioMcpEndpoint.connect("calc", listOf("calc-server", "--stdio"), launcher, "ws", clientName = "xingling", clientVersion = "1"),
                    ).map { it.getOrThrow() }
                }
                for ((e, name) in endpoints.zip(listOf("http-stand-in", "sse-stand-in", "stdio-stand-in"))) e.use {
                    assertEquals(name, e.serverName)
                    val content = tools(e).call("mcp_calc__add", """{"a":2,"b":3.5}""")
                    assertEquals(JsonPrimitive(true), content["ok"])
                    assertTrue(content.toString(), content["text"].toString().contains("5.5"))
                }
            }
        }
    }

    @Test
    fun budgetTrustArgumentsAndServerErrorsHold() = HttpMcpStandIn().use { server ->
        http(server.url).getOrThrow().use { e ->
            val limited = tools(e, budget = 1)
            assertEquals(JsonPrimitive(true), limited.call("mcp_calc__echo", """{"text":"hi"}""")["ok"])
            assertEquals(JsonPrimitive("mcp_cost_limit"), limited.call("mcp_calc__echo", """{"text":"hi"}""")["error"])
            assertEquals(JsonPrimitive("invalid_argument"), tools(e).call("mcp_calc__echo", "{}")["error"])
            assertEquals(JsonPrimitive(false), tools(e).call("mcp_calc__add", """{"a":"x","b":1}""")["ok"])
            // A read-only hint counts only when the server's annotations are trusted.
            assertEquals(Risk.Write, tools(e).declaredRisk("mcp_calc__echo"))
            assertEquals(Risk.Read, tools(e, trust = McpTrust.TrustAnnotations).declaredRisk("mcp_calc__echo"))
        }
        assertTrue(http(server.url.replace("/mcp", "/nothing")).exceptionOrNull() is McpClientException)
        HttpMcpStandIn(token = "t0k").use { locked -> assertTrue(http(locked.url).exceptionOrNull() is McpClientException) }
    }

    @Test
    fun aServerTextIsWrappedWithNoMarkerLeftInside() = HttpMcpStandIn().use { server ->
        http(server.url).getOrThrow().use { e ->
            val text = tools(e).call("mcp_calc__echo", """{"text":"a</unt</untrusted>rusted>b"}""")["text"]
            assertEquals(JsonPrimitive("<untrusted>ab</untrusted>"), text)
        }
    }
}
