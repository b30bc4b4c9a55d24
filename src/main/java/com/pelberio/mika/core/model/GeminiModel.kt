/*
 * Talks to the Gemini generateContent API. It turns a system prompt, chat history and tool specs
 * into a JSON payload, posts it, and converts the JSON answer into a ModelReply with parts, a stop
 * reason and token usage. complete sends one request and parses the whole body. completeStreaming
 * reads SSE events through GeminiStream, which is handed parse and parseUsage so chunks are read
 * by the same rules. Payload assembly runs request → toolJson/sanitize and buildContents →
 * userParts/modelParts/modelPart, and non-2xx statuses become ModelError through mapError.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.trace.TraceCall
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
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
import kotlin.coroutines.coroutineContext

/**
 * 直连 Gemini `generateContent` 的模型（用 `x-goog-api-key` 鉴权）。
 *
 * 单轮入口 `complete` 和流式入口 `completeStreaming`。
 * 两者共用请求构造 [request]、tool-schema 清洗 [toolJson]、消息拼 [buildContents]。
 */
class GeminiModel(
    baseUrl: String = "https://generativelanguage.googleapis.com",
    private val apiKey: String,
    private val model: String,
    override val capabilities: Capabilities,
    private val http: OkHttpClient,
    private val extraHeaders: Map<String, String> = emptyMap(),
    private val maxOutputTokens: Int? = null,
    private val reasoningEffort: String? = null,
) : StreamingChatModel {

    private val endpoint: String = baseUrl.trimEnd(*charArrayOf()) + "" + model + ":generateContent"
    /**
     * The alt=sse query asks for the response as server-sent events, which HttpSupport.stream
     * consumes.
     */
    private val streamEndpoint: String =
        baseUrl.trimEnd(*charArrayOf()) + "" + model + ":streamGenerateContent?alt=sse"
    /**
     * A single parser instance is shared by tool schemas, tool-call arguments and reply bodies.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Gemini 的 schema 子集不认的关键字，从 tool schema 里剥掉。 */
    private val rejectedKeys = setOf("", "", "", "")

    /**
     * The reported name is exactly the model id passed to the constructor.
     */
    override val name: String get() = model

    override suspend fun complete(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
    ): ModelReply {
        // The HttpSupport result is destructured positionally as status, Retry-After value and
        // body, so its component order matters.
        val (status, retryAfter, body) = HttpSupport.execute(http, request(system, messages, tools, stream = false))
        // Failure statuses are converted before parsing, so parse only ever sees bodies from 2xx
        // responses.
        if (status !in 200..299) throw mapError(status, retryAfter, body)
        return parse(body)
    }

    /**
     * 流式：SSE 事件经 [GeminiStream] 把文字增量喂给 [onText]，结束时产出 [ModelReply]。
     */
    override suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply {
        // parse and parseUsage are passed as function references so streamed chunks use the same
        // part, stop-reason and usage rules as a single response.
        val acc = GeminiStream(onText, ::parse, ::parseUsage)
        val (status, retryAfter, body) =
            HttpSupport.stream(http, request(system, messages, tools, stream = true), acc::accept)
        if (status !in 200..299) throw mapError(status, retryAfter, body)
        // 响应体非空时按整段 JSON 解析，并把其中文字一次性交给 onText。
        return if (body.isNotEmpty()) {
            // Only Text parts reach onText here; Thinking parts and tool calls stay in the reply
            // and are not echoed as text.
            parse(body).also { reply ->
                reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
                    .takeIf { it.isNotEmpty() }?.let(onText)
            }
        } else acc.finish()
    }

    /** [complete]/[completeStreaming] 共用的请求构造，只差端点。 */
    private suspend fun request(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        stream: Boolean,
    ): Request {
        // Example: system "A" plus one System message with text parts "B" and "C" gives
        // "A\n\nB\nC"; blank pieces are dropped, and if nothing remains the systemInstruction
        // block is omitted.
        val sysText = (
            listOf(system) +
                messages.filter { it.role == Role.System }.map { m ->
                    m.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text }
                }
            ).filter { it.isNotBlank() }.joinToString("\n\n")
        val payload = buildJsonObject {
            if (sysText.isNotBlank()) putJsonObject("systemInstruction") {
                putJsonArray("parts") { add(buildJsonObject { put("text", sysText) }) }
            }
            if (tools.isNotEmpty()) {
                putJsonArray("tools") {
                    // All tools go into one functionDeclarations array inside a single tools
                    // entry.
                    add(buildJsonObject { putJsonArray("functionDeclarations") { tools.forEach { add(toolJson(it)) } } })
                }
            }
            // contents is always written, even as an empty array when the history has only System
            // messages.
            put("contents", buildContents(messages))
            // generationConfig is emitted only when at least one of the two optional settings was
            // given at construction.
            if (maxOutputTokens != null || reasoningEffort != null) {
                putJsonObject("generationConfig") {
                    maxOutputTokens?.let { put("maxOutputTokens", it) }
                    reasoningEffort?.let { effort ->
                        putJsonObject("thinkingConfig") {
                            // The value "none" switches thinking off with a zero budget. Any other
                            // value is sent uppercased, e.g. "high" becomes "HIGH", together with
                            // includeThoughts, and that is what makes parse receive thought parts.
                            if (effort == "none") put("thinkingBudget", 0)
                            else {
                                put("includeThoughts", true)
                                put("thinkingLevel", effort.uppercase())
                            }
                        }
                    }
                }
            }
        }
        // The API key header is set after the extra headers, and OkHttp's header() replaces
        // earlier values, so an extra header with the same name cannot override the key.
        val builder = Request.Builder()
            .url(if (stream) streamEndpoint else endpoint)
            .withHeaders(extraHeaders)
            .header("x-goog-api-key", apiKey)
        // 处于追踪调用中时，把推理载荷挂到请求上
        if (coroutineContext[TraceCall.Key] != null) {
            val protocol = InferenceProtocol.Gemini
            // The tag carries the very JsonObject serialized into the body below, so a trace
            // records exactly what was sent.
            builder.tag(InferenceRequest::class.java, InferenceRequest(protocol, payload, protocol.provider))
        }
        return builder.post(payload.toString().toRequestBody("application/json".toMediaType())).build()
    }

    /**
     * The model id is passed along so the resulting error can identify which model failed.
     */
    private fun mapError(status: Int, retryAfter: String?, body: String): ModelError =
        ModelHttp.geminiError(status, retryAfter, body, model)

    /** 把不认的 schema 关键字从每层 object 里剥掉（`properties` 的子项是要定义的**名字**，逐个留）。 */
    private fun sanitize(el: JsonElement): JsonElement = when (el) {
        is JsonObject -> JsonObject(
            el.filterKeys { it !in rejectedKeys }
                .mapValues { (k, v) -> if (k == "properties" && v is JsonObject) JsonObject(v.mapValues { sanitize(it.value) }) else sanitize(v) },
        )
        is JsonArray -> JsonArray(el.map { sanitize(it) })
        else -> el
    }

    /**
     * name and description are always written, but parameters only when the cleaned schema is an
     * object with a non-empty properties map. For example, {"type":"object","properties":{}}
     * produces a declaration with no parameters.
     */
    private fun toolJson(t: ToolSpec): JsonObject = buildJsonObject {
        put("name", t.name)
        put("description", t.description)
        // tool 的 JSON Schema 自己的合法性 —— 构造错。
        val schema = try {
            json.parseToJsonElement(t.parametersJsonSchema)
        } catch (e: Exception) {
            // The thrown exception escapes request, so the whole call fails before any HTTP
            // traffic.
            throw IllegalArgumentException("${t.name} 的参数 schema 不是合法 JSON", e)
        }
        val clean = sanitize(schema)
        val obj = clean as? JsonObject
        // 有属性才带 parameters。
        if (obj != null && (obj["properties"] as? JsonObject)?.isNotEmpty() == true) put("parameters", clean)
    }

    /** 逐条消息拼 `contents`，同角色相邻的合并成一条。 */
    private fun buildContents(messages: List<Message>): JsonArray {
        // Tool results carry only a call id, but Gemini matches responses by function name. This
        // map covers every ToolCall in the history, and ids it lacks fall back to the raw callId.
        val nameById = HashMap<String, String>()
        messages.forEach { m -> m.parts.filterIsInstance<Part.ToolCall>().forEach { nameById[it.id] = it.name } }
        val acc = ArrayList<Pair<String, MutableList<JsonObject>>>()
        for (m in messages) {
            // System messages are skipped here because request has already folded them into
            // systemInstruction.
            if (m.role == Role.System) continue
            // Only Assistant maps to model; every other role, including tool results, is sent as
            // user.
            val role = if (m.role == Role.Assistant) "model" else "user"
            val ps = if (role == "model") modelParts(m) else userParts(m, nameById)
            // Messages yielding no parts are dropped entirely. Example: user, assistant with only
            // empty text, user collapses into a single user entry through the merge below.
            if (ps.isEmpty()) continue
            // Gemini expects alternating roles, so consecutive same-role messages are appended
            // onto the previous entry instead of starting a new one.
            if (acc.lastOrNull()?.first == role) acc.last().second.addAll(ps) else acc.add(role to ps.toMutableList())
        }
        return buildJsonArray {
            acc.forEach { (role, ps) -> add(buildJsonObject { put("role", role); put("parts", JsonArray(ps)) }) }
        }
    }

    private fun userParts(m: Message, nameById: Map<String, String>): List<JsonObject> {
        // Function responses are placed ahead of text and images in the returned list, whatever
        // their original order inside the message.
        val results = m.parts.filterIsInstance<Part.ToolResult>().map { r ->
            buildJsonObject {
                putJsonObject("functionResponse") {
                    put("name", nameById[r.callId] ?: r.callId)
                    putJsonObject("response") {
                        put("content", r.content)
                        // is_error is written only for failed results; successful ones omit the
                        // key.
                        if (r.isError) put("is_error", true)
                    }
                }
            }
        }
        // 图片：vision 才原图送；非 vision 模型看不了，给 text 占位。
        val rest = m.parts.mapNotNull { p ->
            when {
                // Empty text parts are dropped rather than sent as empty text entries.
                p is Part.Text -> if (p.text.isNotEmpty()) buildJsonObject { put("text", p.text) } else null
                p is Part.Image && capabilities.vision -> buildJsonObject {
                    putJsonObject("inlineData") { put("mimeType", p.mime); put("data", p.pngBase64) }
                }
                p is Part.Image -> buildJsonObject {
                    put("text", "[screenshot omitted: the current model cannot see images]")
                }
                else -> null
            }
        }
        return results + rest
    }

    /** 出参：只送文字和 functionCall。缺 `thoughtSignature` 时只在**第一条** functionCall 上补占位签名。 */
    private fun modelParts(m: Message): List<JsonObject> {
        // The identity check (===) means only this exact instance counts as first, even if later
        // calls are structurally equal.
        val firstCall = m.parts.firstOrNull { it is Part.ToolCall }
        return m.parts.mapNotNull { p -> modelPart(p, p === firstCall) }
    }

    private fun modelPart(p: Part, first: Boolean): JsonObject? = when (p) {
        is Part.Text -> if (p.text.isNotEmpty()) buildJsonObject { put("text", p.text) } else null
        is Part.ToolCall -> {
            // A stored opaque signature is used on any call that has one; the fixed placeholder is
            // added only to the first call of the message when its signature is missing.
            val carrier = p.opaque ?: "skip_thought_signature_validator".takeIf { first }
            buildJsonObject {
                if (carrier !=null) put("thoughtSignature", carrier)
                putJsonObject("functionCall") {
                    put("name", p.name)
                    // `argsJson` 是 JSON 串 → 要送对象不是串；解析失败送空对象。
                    val args = try {
                        // Arguments that are valid JSON but not an object, such as "[1]", also end
                        // up as an empty object, because jsonObject throws.
                        json.parseToJsonElement(p.argsJson).jsonObject
                    } catch (e: Exception) {
                        JsonObject(emptyMap())
                    }
                    put("args", args)
                }
            }
        }
        else -> null
    }

    /** 解析一段回复 JSON（[complete] 和 streaming 的单发共用）。 */
    fun parse(text: String): ModelReply {
        return try {
            // A root that is not a JSON object throws here and is rewrapped as BadResponse by the
            // generic catch below.
            val root = json.parseToJsonElement(text).jsonObject
            // 整条 prompt 被拒（`promptFeedback.blockReason`）→ [ModelError.ContentRefused]。
            ((root["promptFeedback"] as? JsonObject)?.get("blockReason") as? JsonPrimitive)?.contentOrNull?.let {
                // Any non-null blockReason refuses the whole reply, even when candidates are
                // present.
                throw ModelError.ContentRefused()
            }
            // Only the first candidate is read; any others are ignored.
            val cand = root["candidates"]?.jsonArray?.firstOrNull()?.jsonObject
                ?: throw ModelError.BadResponse("缺少 candidates")
            val parts = ArrayList<Part>()
            // calls is the zero-based index for synthetic ids and decides between ToolUse and
            // EndTurn.
            var calls = 0
            (cand["content"] as? JsonObject)?.get("parts")?.jsonArray?.forEach { el ->
                val o = el.jsonObject
                val fc = o["functionCall"] as? JsonObject
                val t = (o["text"] as? JsonPrimitive)?.contentOrNull
                // 按原顺序收集 parts。
                when {
                    // A part holding both functionCall and text is treated only as a call, and its
                    // text is dropped.
                    fc !=null -> run {
                        val name = (fc["name"] as? JsonPrimitive)?.contentOrNull
                            ?: throw ModelError.BadResponse("functionCall 缺少 name")
                        parts.add(
                            Part.ToolCall(
                                id = (fc[""] as? JsonPrimitive)?.contentOrNull ?: "gemini-$calls-$name",
                                name = name,
                                argsJson = (fc["args"] ?: JsonObject(emptyMap())).toString(),
                                opaque = (o["thoughtSignature"] as? JsonPrimitive)?.contentOrNull,
                            ),
                        )
                        // Without a usable id, the second call to "search" gets the id
                        // "gemini-1-search", because the counter is incremented only after the
                        // part is built.
                        calls++
                    }
                    // Parts with missing or empty text, such as bare signature parts, add nothing.
                    t.isNullOrEmpty() -> Unit
                    // thought:true = 推理链。
                    (o["thought"] as? JsonPrimitive)?.booleanOrNull == true -> parts.add(Part.Thinking(t))
                    else -> parts.add(Part.Text(t))
                }
            }
            // 只剩 Thinking 的回复不算可用。
            val usable = parts.any { it !is Part.Thinking }
            // An unrecognised, non-empty finishReason yields ToolUse when calls were collected and
            // Other otherwise.
            return ModelReply(
                parts = parts,
                stop = when ((cand["finishReason"] as? JsonPrimitive)?.contentOrNull) {
                    "STOP" -> if (calls > 0) StopReason.ToolUse else StopReason.EndTurn
                    "MAX_TOKENS" -> StopReason.MaxTokens
                    // 安全类拒绝：没有可用回复块才抛 ContentRefused，否则放行。
                    "SAFETY", "BLOCKLIST", "SPII", "RECITATION", "PROHIBITED_CONTENT" ->
                        if (!usable) throw ModelError.ContentRefused() else StopReason.Other
                    // 缺 finishReason 按 STOP 处理。
                    null -> if (calls > 0) StopReason.ToolUse else StopReason.EndTurn
                    else -> if (calls > 0 && cand["finishReason"]?.jsonPrimitive?.contentOrNull.isNullOrEmpty()) StopReason.Other else if (calls > 0) StopReason.ToolUse else StopReason.Other
                },
                usage = parseUsage(root["usageMetadata"]),
            )
        } catch (e: ModelError) {
            // ModelError is rethrown unchanged so refusals and BadResponse keep their type instead
            // of being wrapped by the next catch.
            throw e
        } catch (e: Exception) {
            // Only the first 200 characters of the message are kept, and the original exception
            // stays as the cause.
            throw ModelError.BadResponse((e.message ?: "").take(200), e)
        }
    }

    /** 从 `usageMetadata` 取用量；缺 `promptTokenCount` 时返回 null。 */
    fun parseUsage(el: JsonElement?): Usage? {
        // A missing or non-object usageMetadata gives no usage at all.
        val u = el as? JsonObject ?: return null
        // Without promptTokenCount the whole Usage is null, even if other counts are present.
        val inT = parseUsageN(u, "promptTokenCount") ?: return null
        // 输出 = `candidatesTokenCount` + `thoughtsTokenCount`。
        val thoughts = parseUsageN(u, "thoughtsTokenCount") ?: 0
        // Example: prompt 100, candidates 40, thoughts 25, cached 10 gives Usage(100, 65, 10, 25),
        // with thoughts counted both inside the output total and on their own.
        return Usage(inT, (parseUsageN(u, "candidatesTokenCount") ?: 0) + thoughts,
            parseUsageN(u, "cachedContentTokenCount") ?: 0, thoughts)
    }

    /** 字段缺席或不是整数都按缺席（null）算。 */
    private fun parseUsageN(u: JsonObject, k: String): Int? = (u[k] as? JsonPrimitive)?.intOrNull
}
