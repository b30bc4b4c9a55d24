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
 * The OpenAI Responses API (`POST {base}/responses`), for API keys and for signed-in accounts.
 * The [token] gives the bearer token; an account token that is refused once is fetched again with
 * `force`, and refused twice means the sign-in expired. Requests are stateless (`store: false`):
 * reasoning travels back as its encrypted content.
 *
 * @param chatGpt the token is a ChatGPT subscription's: its limits and eligibility errors are its own.
 * @param accountName the signed-in account's name, for sign-in and plan errors; null for API keys.
 */
class ResponsesModel(
    baseUrl: String,
    private val token: BearerToken,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    private val chatGpt: Boolean = false,
    private val extraHeaders: Map<String, String> = emptyMap(),
    private val reasoningEffort: String? = null,
    private val accountName: String? = null,
) : StreamingChatModel {
    private val endpoint = "${baseUrl.trimEnd('/')}/responses"
    private val json = Json { ignoreUnknownKeys = true }
    /** The account shown in sign-in errors. */
    private val account: String? = accountName ?: if (chatGpt) "ChatGPT" else null
    /** Heads this endpoint's encrypted reasoning, so that it goes back only here. */
    private val reasoningTag = "$endpoint#"

    override val name: String get() = model

    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply =
        // A subscription endpoint answers in events only, so its whole reply is read from the stream.
        if (chatGpt) completeStreaming(system, messages, tools) { } else send { force ->
            val result = HttpSupport.execute(http, request(system, messages, tools, stream = false, force))
            result to { parse(json.parseToJsonElement(result.body).jsonObject) }
        }

    override suspend fun completeStreaming(
        system: String, messages: List<Message>, tools: List<ToolSpec>, onText: (String) -> Unit,
    ): ModelReply = send { force ->
        val stream = Stream(onText)
        val result = HttpSupport.stream(http, request(system, messages, tools, stream = true, force), stream::consume)
        result to {
            if (result.body.isNotEmpty()) parse(json.parseToJsonElement(result.body).jsonObject).also { reply ->
                reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.takeIf { it.isNotEmpty() }?.let(onText)
            } else stream.finish()
        }
    }

    /** One attempt, and a second with a fresh token when an account token was refused. */
    private suspend fun send(attempt: suspend (force: Boolean) -> Pair<HttpResult, () -> ModelReply>): ModelReply {
        var (result, read) = attempt(false)
        if (result.status == 401 && account != null) {
            val again = attempt(true)
            result = again.first; read = again.second
            if (result.status == 401) throw ModelError.SignInExpired(account)
        }
        if (!result.ok) throw mapError(result.status, result.retryAfter, result.body)
        return try {
            read()
        } catch (e: ModelError) {
            throw e
        } catch (e: Exception) {
            throw ModelError.BadResponse(e.message.orEmpty().take(200), e)
        }
    }

    private fun mapError(status: Int, retryAfter: String?, body: String): ModelError {
        val lower = body.lowercase()
        if (chatGpt) {
            if (status == 429 && ("usage_limit" in lower || "limit_reached" in lower)) return ModelError.ChatGptLimitReached(detail(body))
            if (status == 403) return ModelError.ChatGptNotEligible(detail(body))
        }
        if (accountName != null && status == 403 && !lower.contains("model")) return ModelError.AccountPlanNotAllowed(accountName, detail(body))
        return ModelHttp.openAiError(status, retryAfter, body, model)
    }

    private fun detail(body: String): String {
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return body.trim().take(200)
        val err = root["error"] as? JsonObject ?: root
        return (err["message"] as? JsonPrimitive)?.contentOrNull ?: (root["detail"] as? JsonPrimitive)?.contentOrNull.orEmpty()
    }

    private suspend fun request(system: String, messages: List<Message>, tools: List<ToolSpec>, stream: Boolean, force: Boolean): Request {
        val sysText = (listOf(system) + messages.filter { it.role == Role.System }.map { m ->
            m.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text }
        }).filter { it.isNotBlank() }.joinToString("\n\n")
        val reasoning = reasoningEffort != null || capabilities.reasoning
        val payload = buildJsonObject {
            put("model", model)
            put("instructions", sysText)
            put("input", input(messages))
            if (tools.isNotEmpty()) putJsonArray("tools") { tools.forEach { add(toolJson(it)) } }
            put("store", false)
            if (reasoning) {
                putJsonObject("reasoning") {
                    reasoningEffort?.let { put("effort", it) }
                    if (reasoningEffort != "none") put("summary", "auto")
                }
                putJsonArray("include") { add(JsonPrimitive("reasoning.encrypted_content")) }
            }
            put("stream", stream)
        }
        val rb = Request.Builder().url(endpoint)
            .withHeaders(extraHeaders)
            .header("Accept", if (stream) "text/event-stream" else "application/json")
        token.get(force)?.let { rb.header("Authorization", "Bearer $it") }
        if (currentCoroutineContext()[TraceCall.Key] != null) {
            val protocol = InferenceProtocol.Responses
            rb.tag(InferenceRequest::class.java, InferenceRequest(protocol, payload, protocol.provider))
        }
        return rb.post(payload.toString().toRequestBody("application/json".toMediaType())).build()
    }

    private fun toolJson(t: ToolSpec): JsonObject = buildJsonObject {
        put("type", "function")
        put("name", t.name)
        put("description", t.description)
        put("parameters", try { json.parseToJsonElement(t.parametersJsonSchema) } catch (e: Exception) {
            throw IllegalArgumentException("工具 ${t.name} 的参数 schema 不是合法 JSON", e)
        })
    }

    /** History as input items: messages, reasoning, function calls and their outputs, in order. */
    private fun input(messages: List<Message>): JsonArray = buildJsonArray {
        for (m in messages) {
            if (m.role == Role.System) continue
            if (m.role == Role.Assistant) {
                for (p in m.parts) when (p) {
                    // Only reasoning this endpoint produced (its encrypted content under its tag) can be replayed.
                    is Part.Thinking -> if (p.opaque?.startsWith(reasoningTag) == true) addJsonObject {
                        put("type", "reasoning")
                        putJsonArray("summary") {
                            if (p.text.isNotEmpty()) addJsonObject { put("type", "summary_text"); put("text", p.text) }
                        }
                        put("encrypted_content", p.opaque.removePrefix(reasoningTag))
                    }
                    is Part.Text -> if (p.text.isNotEmpty()) addJsonObject {
                        put("type", "message"); put("role", "assistant")
                        putJsonArray("content") { addJsonObject { put("type", "output_text"); put("text", p.text) } }
                    }
                    is Part.ToolCall -> addJsonObject {
                        put("type", "function_call"); put("call_id", p.id); put("name", p.name); put("arguments", p.argsJson)
                    }
                    else -> Unit
                }
                continue
            }
            m.parts.filterIsInstance<Part.ToolResult>().forEach { r ->
                addJsonObject { put("type", "function_call_output"); put("call_id", r.callId); put("output", r.content) }
            }
            val rest = m.parts.filter { it is Part.Text || it is Part.Image }
            if (rest.isEmpty()) continue
            addJsonObject {
                put("type", "message"); put("role", "user")
                putJsonArray("content") {
                    rest.forEach { p ->
                        when {
                            p is Part.Image && capabilities.vision -> addJsonObject {
                                put("type", "input_image"); put("image_url", "data:${p.mime};base64,${p.pngBase64}")
                            }
                            p is Part.Image -> addJsonObject { put("type", "input_text"); put("text", "[screenshot omitted: the current model cannot see images]") }
                            p is Part.Text -> addJsonObject { put("type", "input_text"); put("text", p.text) }
                        }
                    }
                }
            }
        }
    }

    /** A response object, streamed or not. */
    private fun parse(root: JsonObject, fallbackOutput: List<JsonObject> = emptyList()): ModelReply {
        (root["error"] as? JsonObject)?.let { throw mapError(500, null, buildJsonObject { put("error", it) }.toString()) }
        val output = (root["output"] as? JsonArray)?.map { it.jsonObject }?.takeIf { it.isNotEmpty() } ?: fallbackOutput
        val parts = mutableListOf<Part>()
        var refused: String? = null
        for (item in output) when (item.s("type")) {
            "reasoning" -> {
                val text = (item["summary"] as? JsonArray)?.joinToString("\n") { (it as? JsonObject)?.s("text").orEmpty() }.orEmpty()
                val opaque = item.s("encrypted_content")
                if (text.isNotEmpty() || opaque != null) parts += Part.Thinking(text, opaque?.let { reasoningTag + it })
            }
            "message" -> (item["content"] as? JsonArray)?.forEach { c ->
                val o = c as? JsonObject ?: return@forEach
                when (o.s("type")) {
                    "output_text" -> o.s("text")?.takeIf { it.isNotEmpty() }?.let { parts += Part.Text(it) }
                    "refusal" -> refused = o.s("refusal").orEmpty()
                }
            }
            "function_call" -> parts += Part.ToolCall(
                item.s("call_id") ?: item.s("id") ?: throw ModelError.BadResponse("function_call 缺少 call_id"),
                item.s("name") ?: throw ModelError.BadResponse("function_call 缺少 name"),
                item.s("arguments")?.ifBlank { "{}" } ?: "{}",
            )
        }
        if (refused != null && parts.none { it is Part.Text || it is Part.ToolCall }) throw ModelError.ContentRefused(refused!!)
        val calls = parts.any { it is Part.ToolCall }
        val stop = when (root.s("status")) {
            "incomplete" -> when ((root["incomplete_details"] as? JsonObject)?.s("reason")) {
                "max_output_tokens" -> StopReason.MaxTokens
                "content_filter" -> if (parts.isEmpty()) throw ModelError.ContentRefused() else StopReason.Other
                else -> StopReason.Other
            }
            "failed" -> throw ModelError.Server(500, (root["error"] as? JsonObject)?.s("message").orEmpty())
            else -> if (calls) StopReason.ToolUse else StopReason.EndTurn
        }
        return ModelReply(parts, stop, usage(root["usage"]))
    }

    private fun usage(el: JsonElement?): Usage? {
        val u = el as? JsonObject ?: return null
        val input = u.i("input_tokens") ?: return null
        val output = u.i("output_tokens") ?: 0
        val cached = ((u["input_tokens_details"] as? JsonObject)?.i("cached_tokens") ?: 0).coerceAtMost(input)
        val reasoning = ((u["output_tokens_details"] as? JsonObject)?.i("reasoning_tokens") ?: 0).coerceIn(0, output)
        return Usage(input, output, cached, reasoning)
    }

    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.i(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull

    /** The semantic event stream: text deltas go out as they come, the final response decides. */
    private inner class Stream(private val onText: (String) -> Unit) {
        private val items = mutableListOf<JsonObject>()
        private var final: JsonObject? = null

        fun consume(payload: String) {
            val e = json.parseToJsonElement(payload).jsonObject
            when (e.s("type")) {
                "response.output_text.delta" -> e.s("delta")?.takeIf { it.isNotEmpty() }?.let(onText)
                "response.output_item.done" -> (e["item"] as? JsonObject)?.let(items::add)
                "response.completed", "response.incomplete", "response.failed" -> final = e["response"] as? JsonObject
                "error" -> throw mapError(
                    e.s("code")?.let { if (it.contains("rate_limit")) 429 else 500 } ?: 500, null,
                    buildJsonObject { put("error", e) }.toString(),
                )
            }
        }

        fun finish(): ModelReply = parse(final ?: throw ModelError.StreamCut(), items)
    }
}
