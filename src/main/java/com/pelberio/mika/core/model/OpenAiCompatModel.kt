package com.pelberio.mika.core.model

import com.pelberio.mika.core.trace.TraceCall
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Any OpenAI-Chat-Completions-compatible endpoint. Vendor differences are
 * configured rather than hard-coded: reasoningField (the field whose
 * reasoning is echoed on assistant messages for tool-calling turns),
 * extra headers, and reasoningEffort.
 */
class OpenAiCompatModel(
    baseUrl: String,
    private val apiKey: String?,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    reasoningField: String? = null,
    private val extraHeaders: Map<String, String> = emptyMap(),
    private val reasoningEffort: String? = null,
) : StreamingChatModel {
    private companion object {
        /** Terminal payload of the Chat Completions SSE stream (`data: [DONE]`). */
        const val STREAM_DONE = "[DONE]"
        val MARKABLE_ROLES = setOf("system", "user", "tool")
        val EPHEMERAL = buildJsonObject { put("type", "ephemeral") }
    }

    /**
     * Trailing slashes are trimmed, so a base URL with or without one gives a single slash before
     * chat/completions.
     */
    private val endpoint = "${baseUrl.trimEnd('/')}/chat/completions"
    private val declaredVia = ReasoningVia.ofField(reasoningField)
    private val json = Json { ignoreUnknownKeys = true }

    override val name = model

    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply {
        val result = HttpSupport.execute(http, request(system, messages, tools, stream = false, includeUsage = true))
        if (result.status !in 200..299) throw mapError(result.status, result.retryAfter, result.body)
        // Some gateways ignore stream=false and return SSE anyway; route those
        // through the stream decoder instead.
        return if (looksLikeEvents(result.body)) {
            // The non-streaming call has no text listener, so chunks are dropped and only the
            // finished reply counts.
            val stream = OpenAiStream({ }, ::parseUsage, ::thinking)
            result.replay(eventsOf(result.body), stream::consume)
            stream.finish()
        } else {
            parse(result.body)
        }
    }

    override suspend fun completeStreaming(
        system: String, messages: List<Message>, tools: List<ToolSpec>, onText: (String) -> Unit,
    ): ModelReply {
        var stream = OpenAiStream(onText, ::parseUsage, ::thinking)
        var result = HttpSupport.stream(http, request(system, messages, tools, stream = true, includeUsage = true), stream::consume)
        // A fresh decoder is used for the retry, so nothing consumed from the rejected attempt
        // carries over. If the retry fails again with a body mentioning stream, the non-streaming
        // fallback below still applies.
        if (result.status == 400 && result.body.contains("stream_options")) {
            // Strict OpenAI-compat servers do not know the `stream_options`
            // extension field. Drop it and retry once without usage.
            stream = OpenAiStream(onText, ::parseUsage, ::thinking)
            result = HttpSupport.stream(http, request(system, messages, tools, stream = true, includeUsage = false), stream::consume)
        }
        if (result.status in 200..299) {
            // A non-empty body on success is parsed as one JSON reply, and its text reaches onText
            // in a single call. Otherwise the reply comes from the streamed events.
            if (result.body.isNotEmpty()) {
                val reply = parse(result.body)
                val text = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
                if (text.isNotEmpty()) onText(text)
                return reply
            }
            return stream.finish()
        }
        // Some self-hosted gateways answer `stream: true` with HTTP 400
        // ("streaming is not supported"). Read it non-streaming and deliver the
        // whole text as one final chunk.
        if (result.status == 400 && result.body.contains("stream", ignoreCase = true)) {
            // complete() sends stream=false, so this request carries no stream_options.
            val reply = complete(system, messages, tools)
            val text = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
            if (text.isNotEmpty()) onText(text)
            return reply
        }
        throw mapError(result.status, result.retryAfter, result.body)
    }

    private suspend fun request(system: String, messages: List<Message>, tools: List<ToolSpec>, stream: Boolean, includeUsage: Boolean): Request {
        val payload = buildJsonObject {
            put("model", model)
            reasoningEffort?.let { put("reasoning_effort", it) }
            // Reasoning is replayed on assistant turns only when the request carries tools.
            val replayReasoning = tools.isNotEmpty()
            // cache_control markers go on the wire, never on stored Messages.
            val wire = buildList {
                add(buildJsonObject { put("role", "system"); put("content", system) })
                messages.flatMap { serialize(it, replayReasoning) }.forEach(::add)
            }
            put("messages", JsonArray(if (capabilities.promptCaching == PromptCaching.Explicit) withCacheMarks(wire) else wire))
            if (tools.isNotEmpty()) putJsonArray("tools") { tools.forEach { add(toolJson(it)) } }
            if (stream) {
                put("stream", true)
                // Opt-in so the final SSE chunk carries upstream usage; the
                // caller retries once without it on a strict server that
                // rejects the extension.
                if (includeUsage) putJsonObject("stream_options") { put("include_usage", true) }
            } else put("stream", false)
        }
        val rb = Request.Builder().url(endpoint)
            .withHeaders(extraHeaders)
            .header("Accept", if (stream) "text/event-stream" else "application/json")
        // A null or empty key sends no Authorization header.
        if (!apiKey.isNullOrEmpty()) rb.header("Authorization", "Bearer $apiKey")
        // Attach the payload for tracing only when a trace is active.
        if (currentCoroutineContext()[TraceCall.Key] != null) {
            rb.tag(InferenceRequest::class.java, InferenceRequest(InferenceProtocol.Chat, payload, InferenceProtocol.Chat.provider))
        }
        return rb.post(payload.toString().toRequestBody("application/json".toMediaType())).build()
    }

    /**
     * Adds `cache_control` markers to the wire messages for endpoints with the
     * PromptCaching.Explicit capability.
     *
     * Breakpoints: the *system* message and the *last markable* message.
     */
    private fun withCacheMarks(wire: List<JsonObject>): List<JsonObject> {
        // Newest message whose content can carry a breakpoint (non-null).
        val anchor = wire.indexOfLast { it["role"]?.jsonPrimitive?.contentOrNull in MARKABLE_ROLES && it["content"] !is JsonNull }
        // Index 0 is always the system message built in request(). If the anchor is also 0, that
        // message is marked once. If nothing is markable, the anchor is -1 and only the system
        // message is marked.
        return wire.mapIndexed { i, m ->
            if (i == 0 || i == anchor) marked(m) else m
        }
    }

    /**
     * Turns the message content into blocks and marks the last block
     * `ephemeral`. Leaves the message unchanged when there is nothing to mark.
     */
    private fun marked(m: JsonObject): JsonObject {
        val blocks: List<JsonObject> = when (val c = m["content"]) {
            is JsonPrimitive -> listOf(buildJsonObject { put("type", "text"); put("text", c.content) })
            is JsonArray -> c.map { it.jsonObject }
            else -> return m
        }
        // An empty content array has no block to mark, so the message is sent unchanged.
        if (blocks.isEmpty()) return m
        // Only the last block gets the marker. For example, content [a, b] becomes [a,
        // b+cache_control]. A string content first becomes a single text block, so it can carry
        // the marker.
        val tagged = blocks.dropLast(1) + JsonObject(blocks.last() + ("cache_control" to EPHEMERAL))
        return JsonObject(m + ("content" to JsonArray(tagged)))
    }

    private fun mapError(status: Int, retryAfter: String?, body: String): ModelError = ModelHttp.openAiError(
        status, retryAfter, body, model,
    )

    private fun toolJson(t: ToolSpec): JsonObject = buildJsonObject {
        put("type", "function")
        putJsonObject("function") {
            put("name", t.name)
            put("description", t.description)
            // An invalid schema fails the whole request before anything is sent, and the error
            // names the tool.
            put("parameters", try { json.parseToJsonElement(t.parametersJsonSchema) } catch (e: Exception) { throw IllegalArgumentException("工具 ${t.name} 的参数 schema 不是合法 JSON", e) })
        }
    }

    private fun serialize(m: Message, replayReasoning: Boolean): List<JsonObject> {
        if (m.role == Role.Assistant) return listOf(assistantJson(m, replayReasoning))
        val out = mutableListOf<JsonObject>()
        // tool results go first as role:"tool" messages
        for (r in m.parts.filterIsInstance<Part.ToolResult>()) {
            out += buildJsonObject { put("role", "tool"); put("tool_call_id", r.callId); put("content", r.content) }
        }
        val rest = m.parts.filter { it is Part.Text || it is Part.Image }
        if (rest.isNotEmpty()) {
            // Without vision, images never go as image_url. textOf turns each one into a
            // placeholder sentence instead.
            val hasImages = rest.any { it is Part.Image } && capabilities.vision
            // Every non-assistant, non-system role goes on the wire as user.
            val role = if (m.role == Role.System) "system" else "user"
            out += buildJsonObject {
                put("role", role)
                if (!hasImages) put("content", rest.joinToString("\n") { textOf(it) })
                else putJsonArray("content") {
                    rest.forEach { p ->
                        add(buildJsonObject {
                            if (p is Part.Image) {
                                put("type", "image_url")
                                putJsonObject("image_url") { put("url", "data:${p.mime};base64,${p.pngBase64}") }
                            } else {
                                put("type", "text"); put("text", textOf(p))
                            }
                        })
                    }
                }
            }
        }
        return out
    }

    private fun textOf(p: Part): String = when (p) {
        is Part.Text -> p.text
        // Images are sent as text only when the current model lacks vision; say so instead of dropping them silently.
        is Part.Image -> "[screenshot omitted: the current model cannot see images]"
        else -> ""
    }

    /** A thinking part tagged with this endpoint. */
    internal fun thinking(text: String, via: ReasoningVia) = Part.Thinking(text, via.tag(endpoint))

    /**
     * The reasoning text + tag to echo on [m]'s wire entry, or null to send
     * none. Two sources, in precedence order:
     * 1. [Part.Thinking] parts whose tag resolves for this endpoint.
     * 2. The untagged thinking parts, replayed under the declared reasoning
     *    field — only when one is configured.
     */
    private fun replayable(m: Message): Pair<String, ReasoningVia>? {
        val blocks = m.parts.filterIsInstance<Part.Thinking>()
        val own = blocks.mapNotNull { p -> ReasoningVia.of(p.opaque, endpoint)?.let { p.text to it } }
        // Tagged parts are concatenated in order, and the first part's source applies to the whole
        // run.
        if (own.isNotEmpty()) return own.joinToString("") { it.first } to own.first().second
        val via = declaredVia ?: return null
        // Fold all untagged blocks into one replayed run.
        val untagged = blocks.filter { it.opaque == null }.joinToString("") { it.text }
        // An empty untagged run yields null, so no empty reasoning field is sent.
        return untagged.ifEmpty { null }?.let { it to via }
    }

    private fun assistantJson(m: Message, replayReasoning: Boolean) = buildJsonObject {
        put("role", "assistant")
        val texts = m.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text }
        val calls = m.parts.filterIsInstance<Part.ToolCall>()
        // Reasoning is echoed only when replay is requested and the message has replayable reasoning.
        val replay = if (replayReasoning) replayable(m) else null
        if (replay?.second == ReasoningVia.ThinkingChunks) {
            // Thinking-chunk reasoning goes back as a content block ahead of the text.
            putJsonArray("content") {
                addJsonObject {
                    put("type", "thinking")
                    putJsonArray("thinking") {
                        addJsonObject { put("type", "text"); put("text", replay.first) }
                    }
                }
                if (texts.isNotEmpty()) addJsonObject { put("type", "text"); put("text", texts) }
            }
        } else if (texts.isEmpty() && calls.isNotEmpty()) put("content", JsonNull)
        else put("content", texts)
        // The reasoning goes under the source's field only when that source has one.
        replay?.second?.field?.let { put(it, replay.first) }
        if (calls.isNotEmpty()) putJsonArray("tool_calls") {
            calls.forEach { c -> add(buildJsonObject {
                put("id", c.id); put("type", "function")
                putJsonObject("function") { put("name", c.name); put("arguments", c.argsJson) }
            }) }
        }
    }

    /** Whether a non-streaming body is SSE events rather than a JSON object. */
    private fun looksLikeEvents(body: String): Boolean {
        val t = body.trimStart()
        // Leading whitespace is skipped, so a body that starts with blank lines is still detected
        // as events.
        return t.startsWith("data:") || t.startsWith("event:")
    }

    /** Split buffered SSE text into the event payloads [OpenAiStream.consume] takes. */
    private fun eventsOf(body: String): List<String> {
        val out = ArrayList<String>()
        val data = ArrayList<String>()
        fun dispatch() { if (data.isNotEmpty()) { out += data.joinToString("\n"); data.clear() } }
        for (line in body.lineSequence()) when {
            // A blank line ends the current event. An event with no data lines produces no
            // payload.
            line.isEmpty() -> dispatch()
            // Only one leading space is stripped, so any further whitespace stays in the payload.
            // Several data lines in one event are joined with a newline. event:, id: and comment
            // lines are ignored.
            line.startsWith("data:") -> data += line.removePrefix("data:").removePrefix(" ")
        }
        dispatch()
        // The stream decoder gets a terminator even when the buffered body ended without [DONE],
        // so finish() sees a complete stream.
        if (out.lastOrNull() != STREAM_DONE) out += STREAM_DONE // always end with a terminator
        return out
    }

    private fun parse(text: String): ModelReply = try {
        val root = json.parseToJsonElement(text).jsonObject
        val choice = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject
            ?: throw ModelError.BadResponse("缺少 choices")
        val msg = choice["message"]?.jsonObject ?: throw ModelError.BadResponse("缺少 message")

        val parts = mutableListOf<Part>()
        // 1) reasoning from the first known flat field that has text, tagged with that field's source.
        for (via in ReasoningVia.fields) {
            // Every entry in ReasoningVia.fields must name a field. A null here throws, and the
            // catch below turns it into BadResponse.
            val s = (msg[via.field!!] as? JsonPrimitive)?.contentOrNull
            if (!s.isNullOrEmpty()) { parts += thinking(s, via); break }
        }
        // 2) content as array: thinking chunks / text chunks
        when (val content = msg["content"]) {
            is JsonArray -> {
                val chunks = ContentChunks.of(content)
                // Chunk thinking is kept only when no flat field gave reasoning, so a reply holds
                // at most one thinking part.
                if (chunks.thinking.isNotEmpty() && parts.isEmpty()) parts += thinking(chunks.thinking, ReasoningVia.ThinkingChunks)
                if (chunks.text.isNotEmpty()) parts += Part.Text(chunks.text)
            }
            is JsonPrimitive -> content.contentOrNull?.takeIf { it.isNotEmpty() }?.let { parts += Part.Text(it) }
            else -> Unit
        }
        // 3) tool_calls → Part.ToolCall
        (msg["tool_calls"] as? JsonArray)?.forEach { e ->
            val c = e.jsonObject; val fn = c["function"]!!.jsonObject
            parts += Part.ToolCall(c["id"]!!.jsonPrimitive.content, fn["name"]!!.jsonPrimitive.content,
                fn["arguments"]?.jsonPrimitive?.contentOrNull?.ifBlank { "{}" } ?: "{}")
        }
        val stop = when ((choice["finish_reason"] as? JsonPrimitive)?.contentOrNull) {
            "tool_calls", "function_call" -> StopReason.ToolUse
            "length" -> StopReason.MaxTokens
            "stop" -> StopReason.EndTurn
            else -> if (parts.any { it is Part.ToolCall }) StopReason.ToolUse else StopReason.Other
        }
        LeakedToolMarkup.repair(ModelReply(parts, stop, parseUsage(root["usage"])))
    } catch (e: ModelError) { throw e
    } catch (e: Exception) { throw ModelError.BadResponse(e.message.orEmpty().take(200), e) }

    internal fun parseUsage(el: JsonElement?): Usage? {
        val u = el as? JsonObject ?: return null
        val hit = u.int("prompt_cache_hit_tokens")
        val miss = u.int("prompt_cache_miss_tokens")
        // prompt_tokens 缺失时由缓存命中与未命中拼回 input。
        val input = u.int("prompt_tokens") ?: (if (hit != null && miss != null) hit + miss else return null)
        val output = u.int("completion_tokens") ?: 0
        // 取两处缓存值中较大者，并夹到 input 以内。
        val cached = maxOf(
            (u["prompt_tokens_details"] as? JsonObject)?.int("cached_tokens") ?: 0,
            hit ?: 0,
        ).coerceAtMost(input)
        // reasoning_tokens 夹到 0..output 以内。
        val reasoning = ((u["completion_tokens_details"] as? JsonObject)?.int("reasoning_tokens") ?: 0).coerceIn(0, output)
        return Usage(input, output, cached, reasoning)
    }

    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
}
