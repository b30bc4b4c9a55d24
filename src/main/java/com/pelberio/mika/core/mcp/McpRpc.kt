package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.remote.HttpRequest
import com.pelberio.mika.core.remote.HttpResponse
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * MCP over plain HTTP POST at /mcp: one JSON-RPC 2.0 message per request, answered as
 * application/json (no server-sent stream). Notifications get 202 with no body. [onClient] hears
 * each initialize with the client's name.
 */
class McpRpc(
    private val tools: McpTaskTools,
    private val serverVersion: String,
    private val onClient: (InetAddress, String?) -> Unit = { _, _ -> },
) {
    fun handle(req: HttpRequest): HttpResponse {
        if (req.method != "POST") {
            return transportError(405, "Use POST for MCP messages", mapOf("Allow" to "POST"))
        }
        val type = req.header("content-type")?.substringBefore(';')?.trim()?.lowercase()
        if (type != "application/json") return transportError(415, "Content-Type must be application/json")
        val msg = runCatching { Json.parseToJsonElement(req.body.decodeToString()) }.getOrNull()
            ?: return reply(error(JsonNull, PARSE_ERROR, "Parse error"))
        val obj = msg as? JsonObject ?: return reply(error(JsonNull, INVALID_REQUEST, "Expected one JSON-RPC object"))
        val id = obj["id"]
        val method = (obj["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (method == null) {
            // A response or an error sent to us: nothing to answer.
            if (id != null && (obj.containsKey("result") || obj.containsKey("error"))) return HttpResponse.empty(202)
            return reply(error(id ?: JsonNull, INVALID_REQUEST, "Missing method"))
        }
        if (id == null) return HttpResponse.empty(202) // a notification
        val params = obj["params"] as? JsonObject ?: JsonObject(emptyMap())
        return reply(
            when (method) {
                "initialize" -> {
                    val client = (params["clientInfo"] as? JsonObject)?.get("name")?.let { (it as? JsonPrimitive)?.contentOrNull }
                    onClient(req.remote, client?.take(64))
                    val asked = (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull
                    result(id, buildJsonObject {
                        put("protocolVersion", if (asked in VERSIONS) asked else VERSIONS.first())
                        putJsonObject("capabilities") { putJsonObject("tools") { put("listChanged", false) } }
                        putJsonObject("serverInfo") { put("name", SERVER_NAME); put("version", serverVersion) }
                    })
                }
                "ping" -> result(id, JsonObject(emptyMap()))
                "tools/list" -> result(id, buildJsonObject { put("tools", tools.definitions()) })
                "tools/call" -> call(id, params)
                else -> error(id, METHOD_NOT_FOUND, "Method not found: $method")
            },
        )
    }

    private fun call(id: JsonElement, params: JsonObject): JsonObject {
        val name = (params["name"] as? JsonPrimitive)?.contentOrNull
            ?: return error(id, INVALID_PARAMS, "tools/call needs a name")
        val args = params["arguments"]?.let { it as? JsonObject ?: return error(id, INVALID_PARAMS, "arguments must be an object") }
            ?: JsonObject(emptyMap())
        if (!tools.has(name)) return error(id, INVALID_PARAMS, "Unknown tool: $name")
        return try {
            val out = runBlocking { tools.call(name, args) }
            result(id, buildJsonObject {
                putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", out.toString()) }) }
                put("structuredContent", out)
                put("isError", false)
            })
        } catch (e: McpTaskTools.ToolError) {
            result(id, buildJsonObject {
                putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", e.message.orEmpty()) }) }
                put("isError", true)
            })
        }
    }

    private fun reply(body: JsonObject) = HttpResponse.json(200, body.toString())

    private fun result(id: JsonElement, result: JsonObject) = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id); put("result", result)
    }

    private fun error(id: JsonElement, code: Int, message: String) = errorBody(id, code, message)

    companion object {
        const val SERVER_NAME = "mika"
        private val VERSIONS = listOf("2025-06-18", "2025-03-26", "2024-11-05")
        const val PARSE_ERROR = -32700
        const val INVALID_REQUEST = -32600
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
        /** The code of a transport-level refusal (auth, method, media type). */
        const val TRANSPORT_ERROR = -32000

        private fun errorBody(id: JsonElement, code: Int, message: String) = buildJsonObject {
            put("jsonrpc", "2.0"); put("id", id)
            putJsonObject("error") { put("code", code); put("message", message) }
        }

        /** A refusal before any message is read, JSON-RPC-shaped, with its HTTP [status]. */
        fun transportError(status: Int, message: String, headers: Map<String, String> = emptyMap()): HttpResponse =
            HttpResponse.json(status, errorBody(JsonNull, TRANSPORT_ERROR, message).toString(), headers)
    }
}
