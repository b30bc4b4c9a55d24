package com.pelberio.mika.core.cap.mcp

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * An MCP server over streamable HTTP: each message is POSTed to the server's URL; the answer comes
 * back as JSON or as an event stream holding it. The session id the server hands out at
 * initialize goes with every later message, and is ended with DELETE on [close].
 */
class HttpMcpEndpoint private constructor(
    key: String,
    private val url: String,
    private val http: OkHttpClient,
    private val headers: Map<String, String>,
    callTimeoutSec: Int?,
    clientName: String,
    clientVersion: String,
) : McpSession(key, clientName, clientVersion, callTimeoutSec) {
    @Volatile private var session: String? = null

    override suspend fun exchange(request: JsonObject): JsonObject {
        val id = request["id"]
        val response = post(request)
        return withContext(Dispatchers.IO) { read(response, id) }
    }

    private fun read(response: Response, id: kotlinx.serialization.json.JsonElement?): JsonObject {
        response.use { r ->
            if (!r.isSuccessful) throw McpClientException("HTTP ${r.code} from the MCP server")
            r.header(SESSION)?.let { session = it }
            val type = r.header("Content-Type").orEmpty().lowercase()
            val body = r.body ?: throw McpClientException("empty answer from the MCP server")
            if (type.startsWith("text/event-stream")) {
                val events = SseReader(body.source())
                while (true) {
                    val e = events.next() ?: throw McpClientException("the MCP server closed the stream without an answer")
                    val msg = runCatching { Json.parseToJsonElement(e.data) as? JsonObject }.getOrNull() ?: continue
                    if (msg["id"] == id && (msg.containsKey("result") || msg.containsKey("error"))) return msg
                }
            }
            val msg = runCatching { Json.parseToJsonElement(body.string()) }.getOrNull()
            return msg as? JsonObject ?: throw McpClientException("the MCP server's answer is not JSON-RPC")
        }
    }

    override suspend fun notify(message: JsonObject) {
        post(message).use { r ->
            if (!r.isSuccessful && r.code != 202) throw McpClientException("HTTP ${r.code} from the MCP server")
        }
    }

    private suspend fun post(message: JsonObject): Response {
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json, text/event-stream")
            .header(VERSION, PROTOCOL_VERSION)
            .post(message.toString().toRequestBody(JSON))
        headers.forEach { (k, v) -> builder.header(k, v) }
        session?.let { builder.header(SESSION, it) }
        return execute(http.newCall(builder.build()))
    }

    override fun close() {
        val id = session ?: return
        session = null
        val builder = Request.Builder().url(url).delete().header(SESSION, id)
        headers.forEach { (k, v) -> builder.header(k, v) }
        http.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    companion object {
        private const val SESSION = "Mcp-Session-Id"
        private const val VERSION = "MCP-Protocol-Version"
        private val JSON = "application/json".toMediaType()

        suspend fun connect(
            key: String,
            url: String,
            http: OkHttpClient,
            headers: Map<String, String> = emptyMap(),
            callTimeoutSec: Int? = null,
            clientName: String,
            clientVersion: String,
        ): Result<HttpMcpEndpoint> {
            return connected(HttpMcpEndpoint(key, url, http, headers, callTimeoutSec, clientName, clientVersion))
        }

        /** Runs [call], cancelling it with the coroutine. */
        internal suspend fun execute(call: Call): Response = suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isActive) cont.resumeWithException(McpClientException("MCP server unreachable: ${e.message}", e))
                }

                override fun onResponse(call: Call, response: Response) {
                    if (cont.isActive) cont.resume(response) else response.close()
                }
            })
        }
    }
}
