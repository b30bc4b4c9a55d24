package com.pelberio.mika.core.cap.mcp

import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The client side of one MCP session, whatever carries it: the handshake (initialize, then the
 * initialized notice), the lists of tools, resources and prompts read once at connect, and the
 * calls. A transport supplies [exchange] (send a request, get its response) and [notify].
 */
abstract class McpSession(
    final override val serverId: String,
    private val clientName: String,
    private val clientVersion: String,
    callTimeoutSec: Int?,
) : McpEndpoint, Closeable {
    private val timeoutMs = (callTimeoutSec ?: DEFAULT_TIMEOUT_S).coerceAtLeast(1) * 1000L
    private val ids = AtomicLong()

    /** The server's own name, from its handshake. */
    var serverName: String? = null
        private set

    /** What the server tells its clients about using it, from its handshake. */
    var instructions: String? = null
        private set

    private var toolList: List<McpToolDescriptor> = emptyList()
    private var resourceList: List<McpResourceDescriptor> = emptyList()
    private var promptList: List<McpPromptDescriptor> = emptyList()

    /** Sends one request and returns the response message with the same id. */
    protected abstract suspend fun exchange(request: JsonObject): JsonObject

    /** Sends one notification. */
    protected abstract suspend fun notify(message: JsonObject)

    override fun tools(): List<McpToolDescriptor> = toolList
    override fun resources(): List<McpResourceDescriptor> = resourceList
    override fun prompts(): List<McpPromptDescriptor> = promptList

    /** The handshake and the lists; called once by the transport's connect. */
    protected suspend fun start() {
        val init = request("initialize", buildJsonObject {
            put("protocolVersion", PROTOCOL_VERSION)
            putJsonObject("capabilities") {}
            putJsonObject("clientInfo") { put("name", clientName); put("version", clientVersion) }
        })
        serverName = ((init["serverInfo"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull
        instructions = (init["instructions"] as? JsonPrimitive)?.contentOrNull
        notify(buildJsonObject { put("jsonrpc", "2.0"); put("method", "notifications/initialized") })
        val caps = init["capabilities"] as? JsonObject ?: JsonObject(emptyMap())
        if (caps.containsKey("tools")) toolList = paged("tools/list", "tools").mapNotNull(::tool)
        if (caps.containsKey("resources")) resourceList = runCatching {
            paged("resources/list", "resources").mapNotNull { r ->
                val o = r as? JsonObject ?: return@mapNotNull null
                McpResourceDescriptor(o.str("uri") ?: return@mapNotNull null, o.str("name"), o.str("description"), o.str("mimeType"))
            }
        }.getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it else emptyList() }
        if (caps.containsKey("prompts")) promptList = runCatching {
            paged("prompts/list", "prompts").mapNotNull { p ->
                val o = p as? JsonObject ?: return@mapNotNull null
                McpPromptDescriptor(
                    o.str("name") ?: return@mapNotNull null,
                    o.str("description"),
                    (o["arguments"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.str("name") }.orEmpty(),
                )
            }
        }.getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it else emptyList() }
    }

    override suspend fun call(name: String, arguments: JsonObject): McpResult {
        val r = request("tools/call", buildJsonObject { put("name", name); put("arguments", arguments) })
        val isError = (r["isError"] as? JsonPrimitive)?.booleanOrNull == true
        val text = contentText(r["content"]).ifEmpty { r["structuredContent"]?.toString().orEmpty() }
        return McpResult(text, isError)
    }

    override suspend fun readResource(uri: String): McpResult {
        val r = request("resources/read", buildJsonObject { put("uri", uri) })
        val text = (r["contents"] as? JsonArray).orEmpty().joinToString("\n") { c ->
            val o = c as? JsonObject ?: return@joinToString ""
            o.str("text") ?: o.str("blob")?.let { "[binary ${o.str("mimeType") ?: "data"}, ${it.length * 3 / 4} bytes]" }.orEmpty()
        }
        return McpResult(text)
    }

    override suspend fun getPrompt(name: String, arguments: JsonObject): McpResult {
        val r = request("prompts/get", buildJsonObject { put("name", name); put("arguments", arguments) })
        val text = (r["messages"] as? JsonArray).orEmpty().joinToString("\n") { m ->
            val o = m as? JsonObject ?: return@joinToString ""
            "${o.str("role") ?: "user"}: ${contentText(o["content"])}"
        }
        return McpResult(text)
    }

    /** Sends [method] and returns its result; an error answer or a timeout throws [McpClientException]. */
    protected suspend fun request(method: String, params: JsonObject): JsonObject {
        val id = ids.incrementAndGet()
        val message = buildJsonObject {
            put("jsonrpc", "2.0"); put("id", id); put("method", method); put("params", params)
        }
        val response = try {
            withTimeout(timeoutMs) { exchange(message) }
        } catch (e: TimeoutCancellationException) {
            throw McpClientException("$method timed out after ${timeoutMs / 1000} s")
        }
        (response["error"] as? JsonObject)?.let { err ->
            throw McpClientException("$method failed: ${err.str("message") ?: err.toString()}")
        }
        return response["result"] as? JsonObject ?: throw McpClientException("$method: no result")
    }

    private suspend fun paged(method: String, key: String): List<JsonElement> {
        val out = ArrayList<JsonElement>()
        var cursor: String? = null
        repeat(MAX_PAGES) {
            val r = request(method, buildJsonObject { cursor?.let { put("cursor", it) } })
            out += (r[key] as? JsonArray).orEmpty()
            cursor = r.str("nextCursor") ?: return out
        }
        return out
    }

    private fun tool(e: JsonElement): McpToolDescriptor? {
        val o = e as? JsonObject ?: return null
        val a = o["annotations"] as? JsonObject
        fun hint(k: String) = (a?.get(k) as? JsonPrimitive)?.booleanOrNull
        return McpToolDescriptor(
            name = o.str("name") ?: return null,
            description = o.str("description").orEmpty(),
            inputSchema = o["inputSchema"] as? JsonObject ?: JsonObject(emptyMap()),
            annotations = McpAnnotations(a?.str("title"), hint("readOnlyHint"), hint("destructiveHint"), hint("idempotentHint"), hint("openWorldHint")),
            estimatedCostUnits = ((o["_meta"] as? JsonObject)?.get("costUnits") as? JsonPrimitive)?.longOrNull ?: 1L,
        )
    }

    companion object {
        const val PROTOCOL_VERSION = "2025-06-18"
        private const val DEFAULT_TIMEOUT_S = 60
        private const val MAX_PAGES = 20

        /**
         * A transport's connect: [open]s the transport, then the handshake; on failure the session is closed and the
         * error comes back as an [McpClientException] (a cancellation is passed on).
         */
        internal suspend fun <S : McpSession> connected(session: S, open: S.() -> Unit = {}): Result<S> = try {
            session.open()
            session.start()
            Result.success(session)
        } catch (c: kotlinx.coroutines.CancellationException) {
            session.close()
            throw c
        } catch (x: Exception) {
            session.close()
            Result.failure(if (x is McpClientException) x else McpClientException("could not connect: ${x.message}", x))
        }

        internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /** The text parts of a content list, joined; other parts are named by their type. */
        fun contentText(content: JsonElement?): String {
            val parts = (content as? JsonArray) ?: (content as? JsonObject)?.let { JsonArray(listOf(it)) } ?: return ""
            return parts.joinToString("\n") { p ->
                val o = p as? JsonObject ?: return@joinToString ""
                when (o.str("type")) {
                    "text" -> o.str("text").orEmpty()
                    "resource" -> (o["resource"] as? JsonObject)?.str("text").orEmpty()
                    null -> ""
                    else -> "[${o.str("type")}]"
                }
            }
        }
    }
}
