/*
 * Stand-in for the LLM providers' HTTP APIs, for tests only: a small HTTP/1.1 server on the
 * loopback interface that speaks four published wire formats — OpenAI Chat Completions
 * (`…/chat/completions`), OpenAI Responses (`…/responses`), Anthropic Messages (`…/v1/messages`)
 * and Gemini (`…/models/{model}:generateContent`, `:streamGenerateContent?alt=sse`) — each plain
 * or as server-sent events, plus the OpenAI-style `GET …/models` listing.
 *
 * Nothing is canned: every reply is worked out from the request. When tools are offered, the model
 * "calls" the tools the last user text names, one a reply in the order named (the first tool once
 * when it names none), with arguments built from their JSON schema (a string is that text without
 * the app's context tags, or an enum's first value), until each has its result;
 * then it answers with the last user text it was sent, or with what that text holds in a ```
 * fenced block when it has one. Token counts are the word counts of what was sent and answered.
 *
 * Its own rules stand in for the provider's: a request without [apiKey] gets 401, requests past
 * [maxRequests] get 429 with Retry-After, and with [cutStreams] an event stream breaks off after
 * its first event (the socket closes mid-body).
 */
package stubs.llm

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ModelStubServer(
    private val apiKey: String,
    private val maxRequests: Int = Int.MAX_VALUE,
    private val cutStreams: Boolean = false,
) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "model-stub").apply { isDaemon = true } }
    private val served = AtomicInteger()

    /** The bodies of the requests received, newest last. */
    val received: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    /** `http://host:port`, no trailing slash. */
    val url: String = "http://${server.inetAddress.hostAddress}:${server.localPort}"

    init {
        pool.execute {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (e: Exception) { break }
                pool.execute { s.use { serve(it) } }
            }
        }
    }

    override fun close() {
        server.close()
        pool.shutdownNow()
    }

    // ---- HTTP ----

    private class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

    private fun read(input: InputStream): Req? {
        val head = ByteArrayOutputStream()
        var last4 = 0
        while (true) {
            val b = input.read()
            if (b < 0) return null
            head.write(b)
            last4 = (last4 shl 8) or b
            if (last4 == 0x0d0a0d0a) break
        }
        val lines = head.toString(Charsets.ISO_8859_1).split("\r\n").filter { it.isNotEmpty() }
        val (method, target) = lines.first().split(' ').let { it[0] to it[1] }
        val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length)
        var off = 0
        while (off < length) { val n = input.read(body, off, length - off); if (n < 0) break; off += n }
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return Req(method, target.substringBefore('?'), query, headers, String(body, Charsets.UTF_8))
    }

    private fun respond(out: OutputStream, status: Int, body: String, extra: Map<String, String> = emptyMap()) {
        val bytes = body.toByteArray()
        val head = buildString {
            append("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\n")
            append("Content-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n")
            extra.forEach { (k, v) -> append("$k: $v\r\n") }
            append("\r\n")
        }
        out.write(head.toByteArray()); out.write(bytes); out.flush()
    }

    /** Events as SSE; with [cutStreams] the body stops after the first event, its declared length unmet. */
    private fun stream(out: OutputStream, events: List<Pair<String?, JsonElement?>>, done: Boolean) {
        val text = buildString {
            events.forEach { (name, data) ->
                name?.let { append("event: $it\n") }
                append("data: ${data ?: ""}\n\n")
            }
            if (done) append("data: [DONE]\n\n")
        }
        val bytes = text.toByteArray()
        out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
        if (cutStreams) {
            val first = events.firstOrNull()?.let { (name, data) -> (name?.let { "event: $it\n" } ?: "") + "data: $data\n\n" } ?: ""
            out.write(first.toByteArray()); out.flush()
            return // the socket closes with the body unfinished
        }
        out.write(bytes); out.flush()
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        val req = read(input) ?: return
        val kind = when {
            req.path.endsWith("/chat/completions") -> "chat"
            req.path.endsWith("/responses") -> "responses"
            req.path.endsWith("/v1/messages") -> "anthropic"
            req.path.contains(":generateContent") || req.path.contains(":streamGenerateContent") -> "gemini"
            req.method == "GET" && req.path.endsWith("/models") -> "list"
            else -> return respond(out, 404, """{"error":{"message":"no route ${req.path}","type":"not_found"}}""")
        }
        val key = req.headers["authorization"]?.removePrefix("Bearer ")?.trim()
            ?: req.headers["x-api-key"] ?: req.headers["x-goog-api-key"]
        if (key != apiKey) return respond(out, 401, authError(kind))
        if (served.incrementAndGet() > maxRequests) return respond(out, 429, rateError(kind), mapOf("Retry-After" to "1"))
        if (kind == "list") return respond(out, 200, buildJsonObject {
            putJsonArray("data") { addJsonObject { put("id", "stub-model"); put("type", "chat") } }
        }.toString())
        val body = Json.parseToJsonElement(req.body).jsonObject
        received += body
        val convo = when (kind) {
            "chat" -> chatConvo(body)
            "responses" -> responsesConvo(body)
            "anthropic" -> anthropicConvo(body)
            else -> geminiConvo(body)
        }
        val streamed = body["stream"]?.let { (it as? JsonPrimitive)?.booleanOrNull } == true || req.path.contains(":streamGenerateContent")
        val model = (body["model"] as? JsonPrimitive)?.contentOrNull ?: req.path.substringAfterLast('/').substringBefore(':')
        val answer = decide(convo)
        when (kind) {
            "chat" -> chatReply(out, model, convo, answer, streamed)
            "responses" -> responsesReply(out, model, convo, answer, streamed)
            "anthropic" -> anthropicReply(out, model, convo, answer, streamed)
            else -> geminiReply(out, convo, answer, streamed)
        }
    }

    // ---- what the "model" does ----

    /** What a request says: the last user text (tool results do not count), how many tool results came back, the tools offered. */
    private class Convo(val lastUser: String, val toolResults: Int, tools: List<Pair<String, JsonObject>>, val words: Int) {
        /** The tools the last user text names, in its order, else the first one offered. */
        val calls: List<Pair<String, JsonObject>> = Regex("\\w+").findAll(lastUser)
            .mapNotNull { w -> tools.firstOrNull { it.first == w.value } }.toList().ifEmpty { listOfNotNull(tools.firstOrNull()) }
    }

    private class Answer(val text: String?, val call: Pair<String, JsonObject>?, val outWords: Int)

    private fun decide(c: Convo): Answer {
        val tool = c.calls.getOrNull(c.toolResults)
        if (tool != null) {
            val (name, schema) = tool
            val props = schema["properties"] as? JsonObject ?: JsonObject(emptyMap())
            val required = (schema["required"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: props.keys.toList()
            val said = c.lastUser.replace(Regex("</?context[^>]*>\\n?"), "").trim()
            val args = buildJsonObject {
                for (p in required) when ((props[p] as? JsonObject)?.get("type")?.let { (it as? JsonPrimitive)?.contentOrNull }) {
                    "integer", "number" -> put(p, c.lastUser.length)
                    "boolean" -> put(p, true)
                    else -> put(p, ((props[p] as? JsonObject)?.get("enum") as? JsonArray)?.firstOrNull()?.let { (it as JsonPrimitive).content } ?: said)
                }
            }
            return Answer(null, name to args, 1 + args.size)
        }
        val text = Regex("```\\n?([\\s\\S]*?)```").find(c.lastUser)?.groupValues?.get(1)?.trim() ?: "echo: ${c.lastUser}"
        return Answer(text, null, text.split(Regex("\\s+")).size)
    }

    private fun words(s: String) = s.split(Regex("\\s+")).count { it.isNotEmpty() }

    private fun schemaOf(el: JsonElement?): JsonObject = when (el) {
        is JsonObject -> el
        is JsonPrimitive -> el.contentOrNull?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() } ?: JsonObject(emptyMap())
        else -> JsonObject(emptyMap())
    }

    private fun textOf(content: JsonElement?): String = when (content) {
        is JsonPrimitive -> content.contentOrNull.orEmpty()
        is JsonArray -> content.mapNotNull { c -> (c as? JsonObject)?.let { (it["text"] as? JsonPrimitive)?.contentOrNull } }.joinToString("\n")
        else -> ""
    }

    private fun chatConvo(b: JsonObject): Convo {
        val msgs = (b["messages"] as? JsonArray).orEmpty().map { it.jsonObject }
        val last = msgs.lastOrNull { it.s("role") == "user" }?.let { textOf(it["content"]) }.orEmpty()
        val tools = (b["tools"] as? JsonArray).orEmpty().mapNotNull { it.jsonObject["function"]?.jsonObject }.map { f ->
            f.s("name")!! to schemaOf(f["parameters"])
        }
        return Convo(last, msgs.count { it.s("role") == "tool" }, tools, words(b.toString()))
    }

    private fun responsesConvo(b: JsonObject): Convo {
        val items = (b["input"] as? JsonArray).orEmpty().map { it.jsonObject }
        val last = items.lastOrNull { it.s("role") == "user" }?.let { textOf(it["content"]) }.orEmpty()
        val tools = (b["tools"] as? JsonArray).orEmpty().map { it.jsonObject }.map { t -> t.s("name")!! to schemaOf(t["parameters"]) }
        return Convo(last, items.count { it.s("type") == "function_call_output" }, tools, words(b.toString()))
    }

    private fun anthropicConvo(b: JsonObject): Convo {
        val msgs = (b["messages"] as? JsonArray).orEmpty().map { it.jsonObject }
        val blocks = msgs.filter { it.s("role") == "user" }.flatMap { (it["content"] as? JsonArray).orEmpty().map { c -> c.jsonObject } }
        val last = blocks.lastOrNull { it.s("type") == "text" }?.s("text").orEmpty()
        val tools = (b["tools"] as? JsonArray).orEmpty().map { it.jsonObject }.map { t -> t.s("name")!! to schemaOf(t["input_schema"]) }
        return Convo(last, blocks.count { it.s("type") == "tool_result" }, tools, words(b.toString()))
    }

    private fun geminiConvo(b: JsonObject): Convo {
        val contents = (b["contents"] as? JsonArray).orEmpty().map { it.jsonObject }
        val userParts = contents.filter { it.s("role") == "user" }.flatMap { (it["parts"] as? JsonArray).orEmpty().map { p -> p.jsonObject } }
        val last = userParts.lastOrNull { it.s("text") != null }?.s("text").orEmpty()
        val tools = (b["tools"] as? JsonArray).orEmpty().flatMap { (it.jsonObject["functionDeclarations"] as? JsonArray).orEmpty() }
            .map { it.jsonObject }.map { f -> f.s("name")!! to schemaOf(f["parameters"]) }
        return Convo(last, userParts.count { it["functionResponse"] != null }, tools, words(b.toString()))
    }

    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray(emptyList())

    // ---- the four reply formats ----

    private fun chatReply(out: OutputStream, model: String, c: Convo, a: Answer, streamed: Boolean) {
        val id = "call_${served.get()}"
        val usage = buildJsonObject { put("prompt_tokens", c.words); put("completion_tokens", a.outWords); put("total_tokens", c.words + a.outWords) }
        val finish = if (a.call != null) "tool_calls" else "stop"
        if (!streamed) return respond(out, 200, buildJsonObject {
            put("id", "chatcmpl-stub"); put("object", "chat.completion"); put("model", model)
            putJsonArray("choices") { addJsonObject {
                put("index", 0); put("finish_reason", finish)
                putJsonObject("message") {
                    put("role", "assistant")
                    if (a.text != null) put("content", a.text) else put("content", kotlinx.serialization.json.JsonNull)
                    a.call?.let { (name, args) -> putJsonArray("tool_calls") { addJsonObject {
                        put("id", id); put("type", "function")
                        putJsonObject("function") { put("name", name); put("arguments", args.toString()) }
                    } } }
                }
            } }
            put("usage", usage)
        }.toString())
        fun chunk(delta: JsonObject, fin: String? = null) = null to buildJsonObject {
            put("id", "chatcmpl-stub"); put("object", "chat.completion.chunk"); put("model", model)
            putJsonArray("choices") { addJsonObject { put("index", 0); put("delta", delta); fin?.let { put("finish_reason", it) } } }
        }
        val events = buildList {
            a.text?.split(" ")?.forEachIndexed { i, w -> add(chunk(buildJsonObject { put("content", if (i == 0) w else " $w") })) }
            a.call?.let { (name, args) -> add(chunk(buildJsonObject { putJsonArray("tool_calls") { addJsonObject {
                put("index", 0); put("id", id); put("type", "function")
                putJsonObject("function") { put("name", name); put("arguments", args.toString()) }
            } } })) }
            add(chunk(JsonObject(emptyMap()), finish))
            add(null to buildJsonObject { put("id", "chatcmpl-stub"); putJsonArray("choices") {}; put("usage", usage) })
        }
        stream(out, events, done = true)
    }

    private fun responsesReply(out: OutputStream, model: String, c: Convo, a: Answer, streamed: Boolean) {
        val output = buildJsonArray {
            a.text?.let { t -> addJsonObject {
                put("type", "message"); put("role", "assistant"); put("id", "msg_stub")
                putJsonArray("content") { addJsonObject { put("type", "output_text"); put("text", t) } }
            } }
            a.call?.let { (name, args) -> addJsonObject {
                put("type", "function_call"); put("id", "fc_stub"); put("call_id", "call_${served.get()}"); put("name", name); put("arguments", args.toString())
            } }
        }
        val response = buildJsonObject {
            put("id", "resp_stub"); put("object", "response"); put("model", model); put("status", "completed")
            put("output", output)
            putJsonObject("usage") { put("input_tokens", c.words); put("output_tokens", a.outWords); put("total_tokens", c.words + a.outWords) }
        }
        if (!streamed) return respond(out, 200, response.toString())
        val events = buildList<Pair<String?, JsonElement?>> {
            add("response.created" to buildJsonObject { put("type", "response.created") })
            a.text?.split(" ")?.forEachIndexed { i, w ->
                add("response.output_text.delta" to buildJsonObject { put("type", "response.output_text.delta"); put("delta", if (i == 0) w else " $w") })
            }
            output.forEach { item -> add("response.output_item.done" to buildJsonObject { put("type", "response.output_item.done"); put("item", item) }) }
            add("response.completed" to buildJsonObject { put("type", "response.completed"); put("response", response) })
        }
        stream(out, events, done = false)
    }

    private fun anthropicReply(out: OutputStream, model: String, c: Convo, a: Answer, streamed: Boolean) {
        val stop = if (a.call != null) "tool_use" else "end_turn"
        val blocks = buildJsonArray {
            a.text?.let { t -> addJsonObject { put("type", "text"); put("text", t) } }
            a.call?.let { (name, args) -> addJsonObject { put("type", "tool_use"); put("id", "toolu_${served.get()}"); put("name", name); put("input", args) } }
        }
        if (!streamed) return respond(out, 200, buildJsonObject {
            put("id", "msg_stub"); put("type", "message"); put("role", "assistant"); put("model", model)
            put("content", blocks); put("stop_reason", stop)
            putJsonObject("usage") { put("input_tokens", c.words); put("output_tokens", a.outWords) }
        }.toString())
        val events = buildList<Pair<String?, JsonElement?>> {
            add("message_start" to buildJsonObject {
                put("type", "message_start")
                putJsonObject("message") { put("id", "msg_stub"); put("type", "message"); put("role", "assistant"); put("model", model)
                    putJsonArray("content") {}; putJsonObject("usage") { put("input_tokens", c.words); put("output_tokens", 1) } }
            })
            blocks.forEachIndexed { i, b ->
                val o = b.jsonObject
                if (o.s("type") == "text") {
                    add("content_block_start" to buildJsonObject { put("type", "content_block_start"); put("index", i); putJsonObject("content_block") { put("type", "text"); put("text", "") } })
                    o.s("text")!!.split(" ").forEachIndexed { j, w ->
                        add("content_block_delta" to buildJsonObject { put("type", "content_block_delta"); put("index", i)
                            putJsonObject("delta") { put("type", "text_delta"); put("text", if (j == 0) w else " $w") } })
                    }
                } else {
                    add("content_block_start" to buildJsonObject { put("type", "content_block_start"); put("index", i)
                        putJsonObject("content_block") { put("type", "tool_use"); put("id", o.s("id")); put("name", o.s("name")); putJsonObject("input") {} } })
                    add("content_block_delta" to buildJsonObject { put("type", "content_block_delta"); put("index", i)
                        putJsonObject("delta") { put("type", "input_json_delta"); put("partial_json", o["input"].toString()) } })
                }
                add("content_block_stop" to buildJsonObject { put("type", "content_block_stop"); put("index", i) })
            }
            add("message_delta" to buildJsonObject { put("type", "message_delta"); putJsonObject("delta") { put("stop_reason", stop) }
                putJsonObject("usage") { put("output_tokens", a.outWords) } })
            add("message_stop" to buildJsonObject { put("type", "message_stop") })
        }
        stream(out, events, done = false)
    }

    private fun geminiReply(out: OutputStream, c: Convo, a: Answer, streamed: Boolean) {
        fun chunk(parts: JsonArray, finish: String?, usage: Boolean) = buildJsonObject {
            putJsonArray("candidates") { addJsonObject {
                putJsonObject("content") { put("role", "model"); put("parts", parts) }
                finish?.let { put("finishReason", it) }
            } }
            if (usage) putJsonObject("usageMetadata") { put("promptTokenCount", c.words); put("candidatesTokenCount", a.outWords) }
        }
        val parts = buildJsonArray {
            a.text?.let { t -> addJsonObject { put("text", t) } }
            a.call?.let { (name, args) -> addJsonObject { putJsonObject("functionCall") { put("name", name); put("args", args) } } }
        }
        if (!streamed) return respond(out, 200, chunk(parts, "STOP", true).toString())
        val events = buildList<Pair<String?, JsonElement?>> {
            a.text?.split(" ")?.forEachIndexed { i, w ->
                add(null to chunk(buildJsonArray { addJsonObject { put("text", if (i == 0) w else " $w") } }, null, false))
            }
            a.call?.let { (name, args) -> add(null to chunk(buildJsonArray { addJsonObject { putJsonObject("functionCall") { put("name", name); put("args", args) } } }, null, false)) }
            add(null to chunk(JsonArray(emptyList()), "STOP", true))
        }
        stream(out, events, done = false)
    }

    // ---- errors, each in its provider's shape ----

    private fun authError(kind: String) = when (kind) {
        "anthropic" -> """{"type":"error","error":{"type":"authentication_error","message":"invalid x-api-key"}}"""
        "gemini" -> """{"error":{"code":401,"message":"API key not valid","status":"UNAUTHENTICATED"}}"""
        else -> """{"error":{"message":"Incorrect API key provided","type":"invalid_request_error","code":"invalid_api_key"}}"""
    }

    private fun rateError(kind: String) = when (kind) {
        "anthropic" -> """{"type":"error","error":{"type":"rate_limit_error","message":"request limit of $maxRequests reached"}}"""
        "gemini" -> """{"error":{"code":429,"message":"request limit of $maxRequests reached","status":"RESOURCE_EXHAUSTED"}}"""
        else -> """{"error":{"message":"request limit of $maxRequests reached","type":"requests","code":"rate_limit_exceeded"}}"""
    }
}
