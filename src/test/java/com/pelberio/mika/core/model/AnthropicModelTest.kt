package com.pelberio.mika.core.model

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.llm.ModelStubServer

/** A model call through [AnthropicModel] against the loopback stand-in, and provider errors as [ModelError]s. */
class AnthropicModelTest {
    private val http = OkHttpClient()
    private val caps = Capabilities(toolCalls = true, vision = false, contextTokens = 128_000, reasoning = false)
    private val tool = ToolSpec("set_alarm", "Sets an alarm.", """{"type":"object","properties":{"label":{"type":"string"}},"required":["label"]}""")

    private fun model(url: String, key: String): StreamingChatModel = AnthropicModel(url, key, "stub-claude", caps, http)

    @Test
    fun toolCallThenAnswerPlainAndStreamed() = runBlocking {
        ModelStubServer("k-1").use { stub ->
            val m = model(stub.url, "k-1")
            val ask = Message(Role.User, listOf(Part.Text("wake me at seven")), Author.User)
            val first = m.complete("You are a test.", listOf(ask), listOf(tool))
            val call = first.parts.filterIsInstance<Part.ToolCall>().single()
            assertEquals(StopReason.ToolUse, first.stop)
            assertEquals("set_alarm", call.name)
            assertTrue(call.argsJson, call.argsJson.contains("wake me at seven"))
            val history = listOf(
                ask,
                Message(Role.Assistant, first.parts),
                Message(Role.Tool, listOf(Part.ToolResult(call.id, """{"ok":true}""")), Author.Mika),
            )
            val seen = StringBuilder()
            val second = m.completeStreaming("You are a test.", history, listOf(tool)) { seen.append(it) }
            val text = second.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
            assertEquals("echo: wake me at seven", text)
            assertEquals(text, seen.toString())
            assertEquals(StopReason.EndTurn, second.stop)
            assertTrue((second.usage?.inputTokens ?: 0) > 0)
        }
    }

    @Test
    fun thinkingFromAnotherEndpointIsNotSentBack() = runBlocking {
        ModelStubServer("k-1").use { stub ->
            val ask = Message(Role.User, listOf(Part.Text("hi")), Author.User)
            val elsewhere = Part.Thinking("thought there", ReasoningVia.ReasoningContent.tag("https://other.example/v1/chat/completions"))
            model(stub.url, "k-1").complete("s", listOf(ask, Message(Role.Assistant, listOf(elsewhere, Part.Text("hello"))), ask), emptyList())
            val messages = stub.received.last()["messages"].toString()
            assertTrue(messages, "signature" !in messages)
        }
    }

    @Test
    fun providerErrorsReachTheCallerAsModelErrors() = runBlocking {
        val ask = listOf(Message(Role.User, listOf(Part.Text("hi")), Author.User))
        suspend fun failure(stub: ModelStubServer, key: String, streamed: Boolean): ModelError = try {
            val m = model(stub.url, key)
            if (streamed) m.completeStreaming("s", ask, emptyList()) { } else m.complete("s", ask, emptyList())
            fail("no error"); throw AssertionError()
        } catch (e: ModelError) { e }
        ModelStubServer("k-1").use { assertTrue(failure(it, "wrong", false) is ModelError.Auth) }
        ModelStubServer("k-1", maxRequests = 0).use { assertTrue(failure(it, "k-1", false) is ModelError.RateLimited) }
        ModelStubServer("k-1", cutStreams = true).use { assertTrue(failure(it, "k-1", true) is ModelError.StreamCut) }
    }
}
