package com.pelberio.mika.core.model

import com.pelberio.mika.core.trace.TraceCall
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Anthropic Messages API: `POST {base}/v1/messages` with `x-api-key`. Thinking follows the
 * model's listed [thinkingTypes]: adaptive thinking with `output_config.effort` where the model
 * offers it, a token budget where only "enabled" exists, and "disabled" for the effort "none".
 * Signed thinking blocks travel back with the assistant turn that made them.
 */
class AnthropicModel(
    baseUrl: String,
    private val apiKey: String,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    private val maxOutputTokens: Int? = null,
    private val extraHeaders: Map<String, String> = emptyMap(),
    private val reasoningEffort: String? = null,
    private val thinkingTypes: List<String>? = null,
) : StreamingChatModel {
    private companion object {
        /** The Messages API version this adapter speaks (the `anthropic-version` header). */
        const val API_VERSION = "2023-06-01"
        const val DEFAULT_MAX_TOKENS = 16_000
        /** Budgets for the "enabled" thinking mode, by effort. */
        val BUDGETS = mapOf("low" to 2_048, "medium" to 8_192, "high" to 16_384, "max" to 32_000)
        val EPHEMERAL = buildJsonObject { put("type", "ephemeral") }
        const val REDACTED = "redacted:"
    }

    private val endpoint = "${baseUrl.trimEnd('/')}/v1/messages"
    /** Heads this endpoint's thinking signatures, so that they go back only here. */
    private val signed = "$endpoint#"
    private val json = Json { ignoreUnknownKeys = true }

    override val name: String get() = model

    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply {
        val result = HttpSupport.execute(http, request(system, messages, tools, stream = false))
        if (!result.ok) throw mapError(result.status, result.retryAfter, result.body)
        return parse(result.body)
    }

    override suspend fun completeStreaming(
        system: String, messages: List<Message>, tools: List<ToolSpec>, onText: (String) -> Unit,
    ): ModelReply {
        val stream = Stream(onText)
        val result = HttpSupport.stream(http, request(system, messages, tools, stream = true), stream::consume)
        if (!result.ok) throw mapError(result.status, result.retryAfter, result.body)
        // A plain JSON answer to a streaming request is read whole.
        if (result.body.isNotEmpty()) {
            return parse(result.body).also { reply ->
                reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.takeIf { it.isNotEmpty() }?.let(onText)
            }
        }
        return stream.finish()
    }

    private fun mapError(status: Int, retryAfter: String?, body: String): ModelError =
        ModelHttp.anthropicError(status, retryAfter, body, model)

    private suspend fun request(system: String, messages: List<Message>, tools: List<ToolSpec>, stream: Boolean): Request {
        val sysText = (listOf(system) + messages.filter { it.role == Role.System }.map { m ->
            m.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text }
        }).filter { it.isNotBlank() }.joinToString("\n\n")
        val thinking = thinkingConfig()
        val payload = buildJsonObject {
            put("model", model)
            val budget = (thinking?.get("budget_tokens") as? JsonPrimitive)?.intOrNull
            // A thinking budget must stay below max_tokens.
            put("max_tokens", maxOf(maxOutputTokens ?: DEFAULT_MAX_TOKENS, (budget ?: 0) + 1_024))
            if (sysText.isNotBlank()) putJsonArray("system") {
                addJsonObject { put("type", "text"); put("text", sysText); put("cache_control", EPHEMERAL) }
            }
            put("messages", buildMessages(messages))
            if (tools.isNotEmpty()) putJsonArray("tools") { tools.forEach { add(toolJson(it)) } }
            thinking?.let { put("thinking", it) }
            if (thinking?.get("type")?.let { (it as? JsonPrimitive)?.contentOrNull } == "adaptive") {
                putJsonObject("output_config") { put("effort", reasoningEffort) }
            }
            put("stream", stream)
        }
        val rb = Request.Builder().url(endpoint)
            .withHeaders(extraHeaders)
            .header("x-api-key", apiKey)
            .header("anthropic-version", API_VERSION)
            .header("Accept", if (stream) "text/event-stream" else "application/json")
        if (currentCoroutineContext()[TraceCall.Key] != null) {
            val protocol = InferenceProtocol.Anthropic
            rb.tag(InferenceRequest::class.java, InferenceRequest(protocol, payload, protocol.provider))
        }
        return rb.post(payload.toString().toRequestBody("application/json".toMediaType())).build()
    }

    /** The `thinking` object for the chosen effort, or null to leave thinking at the model's default. */
    private fun thinkingConfig(): JsonObject? {
        val effort = reasoningEffort ?: return null
        val types = thinkingTypes
        if (effort == "none") {
            return if (types == null || "disabled" in types) buildJsonObject { put("type", "disabled") } else null
        }
        if (types != null && "adaptive" in types) return buildJsonObject { put("type", "adaptive") }
        if (types == null || "enabled" in types) {
            val budget = BUDGETS[effort] ?: return null
            return buildJsonObject { put("type", "enabled"); put("budget_tokens", budget) }
        }
        return null
    }

    private fun toolJson(t: ToolSpec): JsonObject = buildJsonObject {
        put("name", t.name)
        put("description", t.description)
        put("input_schema", try { json.parseToJsonElement(t.parametersJsonSchema) } catch (e: Exception) {
            throw IllegalArgumentException("工具 ${t.name} 的参数 schema 不是合法 JSON", e)
        })
    }

    /** Alternating user/assistant turns; same-role neighbours merge, tool results lead their turn. */
    private fun buildMessages(messages: List<Message>): JsonArray {
        val turns = ArrayList<Pair<String, MutableList<JsonObject>>>()
        for (m in messages) {
            if (m.role == Role.System) continue
            val role = if (m.role == Role.Assistant) "assistant" else "user"
            val blocks = if (role == "assistant") assistantBlocks(m) else userBlocks(m)
            if (blocks.isEmpty()) continue
            val last = turns.lastOrNull()
            if (last?.first == role) {
                // Tool results must come first in a user turn.
                val (results, rest) = blocks.partition { it["type"]?.let { t -> (t as JsonPrimitive).content } == "tool_result" }
                val at = last.second.indexOfFirst { it["type"]?.let { t -> (t as JsonPrimitive).content } != "tool_result" }
                    .let { if (it < 0) last.second.size else it }
                last.second.addAll(at, results)
                last.second.addAll(rest)
            } else turns += role to blocks.toMutableList()
        }
        // The newest block carries the cache breakpoint.
        turns.lastOrNull()?.second?.let { b -> if (b.isNotEmpty()) b[b.size - 1] = JsonObject(b.last() + ("cache_control" to EPHEMERAL)) }
        return buildJsonArray {
            turns.forEach { (role, blocks) -> addJsonObject { put("role", role); put("content", JsonArray(blocks)) } }
        }
    }

    private fun userBlocks(m: Message): List<JsonObject> {
        val results = m.parts.filterIsInstance<Part.ToolResult>().map { r ->
            buildJsonObject {
                put("type", "tool_result")
                put("tool_use_id", r.callId)
                put("content", r.content)
                if (r.isError) put("is_error", true)
            }
        }
        val rest = m.parts.mapNotNull { p ->
            when {
                p is Part.Text && p.text.isNotEmpty() -> buildJsonObject { put("type", "text"); put("text", p.text) }
                p is Part.Image && capabilities.vision -> buildJsonObject {
                    put("type", "image")
                    putJsonObject("source") { put("type", "base64"); put("media_type", p.mime); put("data", p.pngBase64) }
                }
                p is Part.Image -> buildJsonObject { put("type", "text"); put("text", "[screenshot omitted: the current model cannot see images]") }
                else -> null
            }
        }
        return results + rest
    }

    private fun assistantBlocks(m: Message): List<JsonObject> = m.parts.mapNotNull { p ->
        when (p) {
            // Only thinking this endpoint signed can be sent back; unsigned or foreign thinking is dropped.
            is Part.Thinking -> when {
                p.opaque == null -> null
                p.opaque.startsWith(REDACTED) -> buildJsonObject { put("type", "redacted_thinking"); put("data", p.opaque.removePrefix(REDACTED)) }
                p.opaque.startsWith(signed) -> buildJsonObject { put("type", "thinking"); put("thinking", p.text); put("signature", p.opaque.removePrefix(signed)) }
                else -> null
            }
            is Part.Text -> if (p.text.isEmpty()) null else buildJsonObject { put("type", "text"); put("text", p.text) }
            is Part.ToolCall -> buildJsonObject {
                put("type", "tool_use")
                put("id", p.id)
                put("name", p.name)
                put("input", try { json.parseToJsonElement(p.argsJson).jsonObject } catch (e: Exception) { JsonObject(emptyMap()) })
            }
            else -> null
        }
    }

    /** A whole (non-streamed) message. */
    private fun parse(text: String): ModelReply = try {
        val root = json.parseToJsonElement(text).jsonObject
        if ((root["type"] as? JsonPrimitive)?.contentOrNull == "error") throw mapError(500, null, text)
        val content = root["content"] as? JsonArray ?: throw ModelError.BadResponse("缺少 content")
        val parts = content.mapNotNull { block(it.jsonObject) }
        reply(parts, root.s("stop_reason"), usage(root["usage"]))
    } catch (e: ModelError) { throw e
    } catch (e: Exception) { throw ModelError.BadResponse(e.message.orEmpty().take(200), e) }

    private fun block(b: JsonObject): Part? = when (b.s("type")) {
        "text" -> b.s("text")?.takeIf { it.isNotEmpty() }?.let { Part.Text(it) }
        "thinking" -> Part.Thinking(b.s("thinking").orEmpty(), b.s("signature")?.let { signed + it })
        "redacted_thinking" -> Part.Thinking("", REDACTED + b.s("data").orEmpty())
        "tool_use" -> Part.ToolCall(b.s("id") ?: throw ModelError.BadResponse("tool_use 缺少 id"),
            b.s("name") ?: throw ModelError.BadResponse("tool_use 缺少 name"),
            (b["input"] as? JsonObject ?: JsonObject(emptyMap())).toString())
        else -> null
    }

    private fun reply(parts: List<Part>, stopReason: String?, usage: Usage?): ModelReply {
        val stop = when (stopReason) {
            "tool_use" -> StopReason.ToolUse
            "end_turn", "stop_sequence" -> if (parts.any { it is Part.ToolCall }) StopReason.ToolUse else StopReason.EndTurn
            "max_tokens" -> StopReason.MaxTokens
            "refusal" -> if (parts.none { it is Part.Text || it is Part.ToolCall }) throw ModelError.ContentRefused() else StopReason.Other
            else -> StopReason.Other
        }
        return ModelReply(parts, stop, usage)
    }

    /** Input counts cached reads and cache writes too; the cached share is the reads. */
    private fun usage(el: JsonElement?): Usage? {
        val u = el as? JsonObject ?: return null
        val plain = u.i("input_tokens") ?: return null
        val read = u.i("cache_read_input_tokens") ?: 0
        val input = plain + read + (u.i("cache_creation_input_tokens") ?: 0)
        return Usage(input, u.i("output_tokens") ?: 0, read, 0)
    }

    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.i(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull

    /** The Messages event stream: content blocks built from their deltas, in index order. */
    private inner class Stream(private val onText: (String) -> Unit) {
        private inner class Block(val type: String, val start: JsonObject) {
            val text = StringBuilder()
            var signature: String? = start.s("signature")
        }

        private val blocks = sortedMapOf<Int, Block>()
        private var startUsage: JsonObject? = null
        private var outputTokens: Int? = null
        private var stopReason: String? = null
        private var stopped = false

        fun consume(payload: String) {
            val e = json.parseToJsonElement(payload).jsonObject
            when (e.s("type")) {
                "message_start" -> startUsage = (e["message"] as? JsonObject)?.get("usage") as? JsonObject
                "content_block_start" -> {
                    val cb = e["content_block"]?.jsonObject ?: return
                    val b = Block(cb.s("type").orEmpty(), cb)
                    cb.s("text")?.let { b.text.append(it); if (it.isNotEmpty()) onText(it) }
                    cb.s("thinking")?.let { b.text.append(it) }
                    blocks[e.i("index") ?: blocks.size] = b
                }
                "content_block_delta" -> {
                    val b = blocks[e.i("index") ?: return] ?: return
                    val d = e["delta"]?.jsonObject ?: return
                    when (d.s("type")) {
                        "text_delta" -> d.s("text")?.let { b.text.append(it); onText(it) }
                        "thinking_delta" -> d.s("thinking")?.let { b.text.append(it) }
                        "signature_delta" -> b.signature = d.s("signature")
                        "input_json_delta" -> d.s("partial_json")?.let { b.text.append(it) }
                    }
                }
                "message_delta" -> {
                    (e["delta"] as? JsonObject)?.s("stop_reason")?.let { stopReason = it }
                    (e["usage"] as? JsonObject)?.i("output_tokens")?.let { outputTokens = it }
                }
                "message_stop" -> stopped = true
                "error" -> throw mapError(500, null, payload)
            }
        }

        fun finish(): ModelReply {
            if (!stopped && stopReason == null) throw ModelError.StreamCut()
            val parts = blocks.values.mapNotNull { b ->
                when (b.type) {
                    "text" -> b.text.toString().takeIf { it.isNotEmpty() }?.let { Part.Text(it) }
                    "thinking" -> Part.Thinking(b.text.toString(), b.signature?.let { signed + it })
                    "redacted_thinking" -> Part.Thinking("", REDACTED + b.start.s("data").orEmpty())
                    "tool_use" -> {
                        val args = b.text.toString().ifBlank { (b.start["input"] as? JsonObject)?.toString() ?: "{}" }
                        Part.ToolCall(b.start.s("id").orEmpty(), b.start.s("name").orEmpty(), args)
                    }
                    else -> null
                }
            }
            val usage = startUsage?.let { u ->
                usage(outputTokens?.let { JsonObject(u + ("output_tokens" to JsonPrimitive(it))) } ?: u)
            }
            return reply(parts, stopReason, usage)
        }
    }
}
