package com.pelberio.mika.core.cap.mcp

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * An MCP server over the older HTTP+SSE transport: a GET opens an event stream whose first
 * `endpoint` event names the URL messages are POSTed to; answers come back as `message` events on
 * the stream, matched to their requests by id.
 */
class LegacySseMcpEndpoint private constructor(
    key: String,
    private val url: String,
    private val http: OkHttpClient,
    private val headers: Map<String, String>,
    callTimeoutSec: Int?,
    clientName: String,
    clientVersion: String,
) : McpSession(key, clientName, clientVersion, callTimeoutSec) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<JsonObject>>()
    private val endpoint = CompletableDeferred<String>()
    @Volatile private var stream: Response? = null
    @Volatile private var closed = false

    private fun open() {
        scope.launch {
            val builder = Request.Builder().url(url).header("Accept", "text/event-stream").get()
            headers.forEach { (k, v) -> builder.header(k, v) }
            try {
                val r = HttpMcpEndpoint.execute(http.newCall(builder.build()))
                stream = r
                if (!r.isSuccessful) throw McpClientException("HTTP ${r.code} from the MCP server")
                val events = SseReader(r.body?.source() ?: throw McpClientException("empty event stream"))
                while (true) {
                    val e = events.next() ?: break
                    when (e.name) {
                        "endpoint" -> endpoint.complete(url.toHttpUrl().resolve(e.data.trim())?.toString() ?: e.data.trim())
                        "message" -> deliver(e.data)
                    }
                }
                fail(McpClientException("the MCP server closed its event stream"))
            } catch (x: Exception) {
                fail(if (x is McpClientException) x else McpClientException("MCP event stream failed: ${x.message}", x))
            }
        }
    }

    private fun deliver(data: String) {
        val msg = runCatching { Json.parseToJsonElement(data) as? JsonObject }.getOrNull() ?: return
        val id = (msg["id"] as? JsonPrimitive)?.longOrNull ?: return
        if (!msg.containsKey("result") && !msg.containsKey("error")) return
        pending.remove(id)?.complete(msg)
    }

    private fun fail(e: Exception) {
        endpoint.completeExceptionally(e)
        pending.values.forEach { it.completeExceptionally(e) }
        pending.clear()
    }

    override suspend fun exchange(request: JsonObject): JsonObject {
        val id = (request["id"] as JsonPrimitive).longOrNull!!
        val answer = CompletableDeferred<JsonObject>()
        pending[id] = answer
        try {
            post(request)
            return answer.await()
        } finally {
            pending.remove(id)
        }
    }

    override suspend fun notify(message: JsonObject) = post(message)

    private suspend fun post(message: JsonObject) {
        if (closed) throw McpClientException("the MCP connection is closed")
        val target = endpoint.await()
        val builder = Request.Builder().url(target).post(message.toString().toRequestBody(JSON))
        headers.forEach { (k, v) -> builder.header(k, v) }
        HttpMcpEndpoint.execute(http.newCall(builder.build())).use { r ->
            if (!r.isSuccessful) throw McpClientException("HTTP ${r.code} from the MCP server")
        }
    }

    override fun close() {
        closed = true
        runCatching { stream?.close() }
        fail(McpClientException("the MCP connection is closed"))
        scope.cancel()
    }

    companion object {
        private val JSON = "application/json".toMediaType()

        suspend fun connect(
            key: String,
            url: String,
            http: OkHttpClient,
            headers: Map<String, String> = emptyMap(),
            callTimeoutSec: Int? = null,
            clientName: String,
            clientVersion: String,
        ): Result<LegacySseMcpEndpoint> {
            return connected(LegacySseMcpEndpoint(key, url, http, headers, callTimeoutSec, clientName, clientVersion)) { open() }
        }
    }
}
