/*
 * Stand-ins for outside MCP servers, for tests only, one per transport the app's MCP client
 * speaks: streamable HTTP ([HttpMcpStandIn], answering as JSON or, with sseReplies, as an event
 * stream, with a session id), the older HTTP+SSE transport ([SseMcpStandIn]: GET /sse, then POST
 * to the endpoint it names) and stdio ([StdioMcpStandIn]: one JSON-RPC message per line on piped
 * streams, in-process).
 *
 * All three serve the same small server ([McpStandInServer]): tools `echo` (hands back its text)
 * and `add` (sums a and b; a missing number is a tool error), one resource `note://today` and one
 * prompt `greet` (takes name). Every answer is worked out from the request.
 */
package stubs.mcp

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The MCP server behind every transport: answers one JSON-RPC message, or null for a notification. */
class McpStandInServer(private val name: String = "stand-in") {
    /** The methods seen, in order. */
    val seen: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun handle(text: String): String? {
        val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return error(JsonNull, -32700, "Parse error")
        val method = (msg["method"] as? JsonPrimitive)?.contentOrNull ?: return null
        seen += method
        val id = msg["id"] ?: return null
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        val result: JsonObject = when (method) {
            "initialize" -> buildJsonObject {
                put("protocolVersion", (params["protocolVersion"] as? JsonPrimitive)?.contentOrNull ?: "2025-06-18")
                putJsonObject("capabilities") { putJsonObject("tools") {}; putJsonObject("resources") {}; putJsonObject("prompts") {} }
                putJsonObject("serverInfo") { put("name", name); put("version", "1") }
                put("instructions", "Use echo to repeat text.")
            }
            "tools/list" -> buildJsonObject {
                putJsonArray("tools") {
                    addJsonObject {
                        put("name", "echo"); put("description", "Hands back its text.")
                        putJsonObject("inputSchema") {
                            put("type", "object")
                            putJsonObject("properties") { putJsonObject("text") { put("type", "string") } }
                            putJsonArray("required") { add(JsonPrimitive("text")) }
                        }
                        putJsonObject("annotations") { put("readOnlyHint", true) }
                    }
                    addJsonObject {
                        put("name", "add"); put("description", "Adds two numbers.")
                        putJsonObject("inputSchema") {
                            put("type", "object")
                            putJsonObject("properties") { putJsonObject("a") { put("type", "number") }; putJsonObject("b") { put("type", "number") } }
                        }
                    }
                }
            }
            "tools/call" -> {
                val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
                when ((params["name"] as? JsonPrimitive)?.contentOrNull) {
                    "echo" -> content((args["text"] as? JsonPrimitive)?.contentOrNull.orEmpty(), false)
                    "add" -> {
                        val a = (args["a"] as? JsonPrimitive)?.doubleOrNull
                        val b = (args["b"] as? JsonPrimitive)?.doubleOrNull
                        if (a == null || b == null) content("a and b must be numbers", true)
                        else content((a + b).let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }, false)
                    }
                    else -> return error(id, -32602, "Unknown tool")
                }
            }
            "resources/list" -> buildJsonObject {
                putJsonArray("resources") { addJsonObject { put("uri", "note://today"); put("name", "today") } }
            }
            "resources/read" -> {
                val uri = (params["uri"] as? JsonPrimitive)?.contentOrNull
                if (uri != "note://today") return error(id, -32002, "Resource not found")
                buildJsonObject { putJsonArray("contents") { addJsonObject { put("uri", uri); put("text", "Today's note.") } } }
            }
            "prompts/list" -> buildJsonObject {
                putJsonArray("prompts") {
                    addJsonObject { put("name", "greet"); putJsonArray("arguments") { addJsonObject { put("name", "name") } } }
                }
            }
            "prompts/get" -> {
                val who = ((params["arguments"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull ?: "you"
                buildJsonObject {
                    putJsonArray("messages") {
                        addJsonObject { put("role", "user"); putJsonObject("content") { put("type", "text"); put("text", "Say hello to $who.") } }
                    }
                }
            }
            "ping" -> JsonObject(emptyMap())
            else -> return error(id, -32601, "Method not found")
        }
        return buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", result) }.toString()
    }

    private fun content(text: String, isError: Boolean) = buildJsonObject {
        putJsonArray("content") { addJsonObject { put("type", "text"); put("text", text) } }
        put("isError", isError)
    }

    private fun error(id: JsonElement, code: Int, message: String) = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id); putJsonObject("error") { put("code", code); put("message", message) }
    }.toString()
}

/** A minimal HTTP/1.1 listener on loopback; [handle] answers each request on its own socket. */
abstract class LoopbackHttp(port: Int) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "mcp-stand-in").apply { isDaemon = true } }
    val port: Int get() = server.localPort

    class Req(val method: String, val path: String, val query: String, val headers: Map<String, String>, val body: String)

    init {
        pool.execute {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                // After close the pool takes no more work; the late connection is just dropped.
                runCatching { pool.execute { runCatching { s.use { handle(read(BufferedInputStream(it.getInputStream())) ?: return@use, it.getOutputStream()) } } } }
                    .onFailure { runCatching { s.close() } }
            }
        }
    }

    protected abstract fun handle(req: Req, out: OutputStream)

    protected fun respond(out: OutputStream, status: Int, body: String, headers: Map<String, String> = emptyMap()) {
        val bytes = body.toByteArray()
        val head = StringBuilder("HTTP/1.1 $status X\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n")
        headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        out.write(head.append("\r\n").toString().toByteArray())
        out.write(bytes)
        out.flush()
    }

    private fun read(input: InputStream): Req? {
        val line = line(input) ?: return null
        val parts = line.split(' ')
        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input) ?: return null
            if (h.isEmpty()) break
            val c = h.indexOf(':')
            if (c > 0) headers[h.substring(0, c).trim().lowercase()] = h.substring(c + 1).trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length)
        var got = 0
        while (got < length) { val n = input.read(body, got, length - got); if (n < 0) break; got += n }
        return Req(parts[0], parts[1].substringBefore('?'), parts[1].substringAfter('?', ""), headers, body.decodeToString())
    }

    private fun line(input: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.size() == 0) null else b.toString(Charsets.ISO_8859_1.name())
            if (c == '\n'.code) return b.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
            b.write(c)
        }
    }

    override fun close() {
        runCatching { server.close() }
        pool.shutdownNow()
    }
}

/** Streamable HTTP at `/mcp`: a session id from initialize on, required after; [token], when set, as a bearer. */
class HttpMcpStandIn(private val sseReplies: Boolean = false, private val token: String? = null, port: Int = 0) : LoopbackHttp(port) {
    val server = McpStandInServer("http-stand-in")
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    val url: String get() = "http://127.0.0.1:$port/mcp"

    override fun handle(req: Req, out: OutputStream) {
        if (req.path != "/mcp") return respond(out, 404, "")
        if (token != null && req.headers["authorization"] != "Bearer $token") return respond(out, 401, "")
        when (req.method) {
            "DELETE" -> { sessions.remove(req.headers["mcp-session-id"]); return respond(out, 204, "") }
            "POST" -> Unit
            else -> return respond(out, 405, "")
        }
        val initialize = req.body.contains("\"initialize\"")
        val session = req.headers["mcp-session-id"]
        if (!initialize && (session == null || session !in sessions)) return respond(out, 404, """{"error":"unknown session"}""")
        val newSession = if (initialize) UUID.randomUUID().toString().also { sessions += it } else null
        val headers = newSession?.let { mapOf("Mcp-Session-Id" to it) }.orEmpty()
        val answer = server.handle(req.body) ?: return respond(out, 202, "", headers)
        if (sseReplies) respond(out, 200, "event: message\ndata: $answer\n\n", headers + ("Content-Type" to "text/event-stream"))
        else respond(out, 200, answer, headers + ("Content-Type" to "application/json"))
    }
}

/** The older transport: `GET /sse` opens the stream and names `/messages?session=…`; answers arrive on the stream. */
class SseMcpStandIn(port: Int = 0) : LoopbackHttp(port) {
    val server = McpStandInServer("sse-stand-in")
    private val streams = ConcurrentHashMap<String, OutputStream>()
    val url: String get() = "http://127.0.0.1:$port/sse"

    override fun handle(req: Req, out: OutputStream) {
        when {
            req.method == "GET" && req.path == "/sse" -> {
                val id = UUID.randomUUID().toString()
                out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".toByteArray())
                out.write("event: endpoint\ndata: /messages?session=$id\n\n".toByteArray())
                out.flush()
                streams[id] = out
                // The stream stays open until the client goes away or the stand-in closes.
                try { while (true) { Thread.sleep(15_000); synchronized(out) { out.write(": keep-alive\n\n".toByteArray()); out.flush() } } }
                catch (_: Exception) { streams.remove(id) }
            }
            req.method == "POST" && req.path == "/messages" -> {
                val id = req.query.substringAfter("session=", "")
                val stream = streams[id] ?: return respond(out, 404, "")
                respond(out, 202, "")
                server.handle(req.body)?.let { answer ->
                    synchronized(stream) { stream.write("event: message\ndata: $answer\n\n".toByteArray()); stream.flush() }
                }
            }
            else -> respond(out, 404, "")
        }
    }
}

/** A stdio MCP server in-process: write messages to [stdin], read answers from [stdout], one per line. */
class StdioMcpStandIn : Closeable {
    val server = McpStandInServer("stdio-stand-in")
    private val toServer = PipedInputStream(1 shl 16)
    private val fromServer = PipedOutputStream()
    val stdin: OutputStream = PipedOutputStream(toServer)
    val stdout: InputStream = PipedInputStream(fromServer, 1 shl 16)
    val stderr: InputStream = java.io.ByteArrayInputStream("stdio stand-in ready\n".toByteArray())
    private val thread = Thread({
        runCatching {
            toServer.bufferedReader().forEachLine { line ->
                server.handle(line)?.let { fromServer.write((it + "\n").toByteArray()); fromServer.flush() }
            }
        }
        runCatching { fromServer.close() }
    }, "stdio-stand-in").apply { isDaemon = true; start() }

    override fun close() {
        runCatching { stdin.close() }
        runCatching { fromServer.close() }
    }
}
