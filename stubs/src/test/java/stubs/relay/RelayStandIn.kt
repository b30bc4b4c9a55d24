/*
 * Stand-in for a relay gateway (the server a phone pairs with so that MCP clients outside its
 * network can reach it), for tests only: a small HTTP/1.1 server on the loopback interface.
 *
 *  - POST /pair {"code"}: a code from [codes] (each good once) issues a fresh 43-character device
 *    token and names this gateway's /mcp URL; any other code gets 403.
 *  - DELETE /device with the device token as bearer: revokes the token and drops the phone's link
 *    (204); an unknown token gets 401.
 *  - GET /device/connect with a live device token and the relay protocol header: upgrades to a
 *    WebSocket (RFC 6455) that the phone keeps open; a revoked token gets 401, another protocol 426.
 *  - POST /mcp from a client: passed to the linked phone as a request frame {"id", "method",
 *    "path", "query", "headers", "body" (base64)}; the phone's response frame {"id", "status",
 *    "headers", "body"} becomes the HTTP answer. With no phone linked: 503.
 */
package stubs.relay

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class RelayStandIn(codes: Set<String>) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "relay-stand-in").apply { isDaemon = true } }
    private val unused = ConcurrentHashMap.newKeySet<String>().apply { addAll(codes) }
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var link: Pair<String, Socket>? = null
    private val pending = ConcurrentHashMap<String, CompletableFuture<JsonObject>>()
    private val ids = AtomicInteger()

    /** The gateway origin, `http://127.0.0.1:port/`. */
    val url: String = "http://127.0.0.1:${server.localPort}/"

    /** Whether a phone holds a link now. */
    val linked: Boolean get() = link != null

    init {
        pool.execute {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (e: Exception) { break }
                pool.execute { serve(s) }
            }
        }
    }

    override fun close() {
        server.close()
        link?.second?.close()
        pool.shutdownNow()
    }

    private class Req(val method: String, val path: String, val query: String, val headers: Map<String, String>, val body: ByteArray)

    private fun line(input: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.size() == 0) null else b.toString(Charsets.UTF_8)
            if (c == '\n'.code) return b.toString(Charsets.UTF_8).trimEnd('\r')
            b.write(c)
        }
    }

    private fun read(input: InputStream): Req? {
        val start = line(input)?.split(' ') ?: return null
        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input) ?: break
            if (h.isEmpty()) break
            val i = h.indexOf(':')
            if (i > 0) headers[h.substring(0, i).trim().lowercase()] = h.substring(i + 1).trim()
        }
        val body = input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0)
        val target = start[1]
        return Req(start[0], target.substringBefore('?'), target.substringAfter('?', ""), headers, body)
    }

    private fun respond(out: OutputStream, status: Int, body: String = "", headers: Map<String, String> = emptyMap()) {
        val bytes = body.toByteArray()
        val head = StringBuilder("HTTP/1.1 $status X\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n")
        if (bytes.isNotEmpty() && "Content-Type" !in headers) head.append("Content-Type: application/json\r\n")
        headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        out.write(head.append("\r\n").toString().toByteArray())
        out.write(bytes)
        out.flush()
    }

    private fun bearer(r: Req) = r.headers["authorization"]?.removePrefix("Bearer ")

    private fun serve(s: Socket) {
        val input = s.getInputStream()
        val out = s.getOutputStream()
        val r = try { read(input) } catch (e: Exception) { null } ?: return s.close()
        when {
            r.method == "POST" && r.path == "/pair" -> {
                val code = runCatching { (Json.parseToJsonElement(r.body.decodeToString()).jsonObject["code"] as JsonPrimitive).content }.getOrNull()
                if (code == null || !unused.remove(code)) respond(out, 403, """{"error":"bad code"}""")
                else {
                    val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
                    tokens += token
                    respond(out, 200, buildJsonObject { put("device_token", token); put("mcp_url", url + "mcp") }.toString())
                }
            }
            r.method == "DELETE" && r.path == "/device" -> {
                val token = bearer(r)
                if (token == null || !tokens.remove(token)) respond(out, 401)
                else {
                    link?.takeIf { it.first == token }?.second?.close()
                    respond(out, 204)
                }
            }
            r.method == "GET" && r.path == "/device/connect" -> {
                val token = bearer(r)
                when {
                    token == null || token !in tokens -> respond(out, 401)
                    r.headers["x-mika-relay"] != "1" -> respond(out, 426)
                    else -> return upgrade(s, token, r.headers["sec-websocket-key"].orEmpty())
                }
            }
            r.method == "POST" && r.path == "/mcp" -> forward(out, r)
            else -> respond(out, 404)
        }
        s.close()
    }

    private fun upgrade(s: Socket, token: String, key: String) {
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
        )
        s.getOutputStream().apply {
            write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
            flush()
        }
        link = token to s
        try {
            val input = s.getInputStream()
            while (true) {
                val (op, payload) = frame(input) ?: break
                when (op) {
                    1 -> {
                        val o = Json.parseToJsonElement(payload.decodeToString()).jsonObject
                        pending.remove((o["id"] as JsonPrimitive).content)?.complete(o)
                    }
                    8 -> { send(s, 8, payload); break }
                    9 -> send(s, 10, payload)
                }
            }
        } catch (e: Exception) {
            // The link broke.
        } finally {
            if (link?.second === s) link = null
            s.close()
        }
    }

    /** One frame from the phone (masked, as clients send them): opcode and payload. */
    private fun frame(input: InputStream): Pair<Int, ByteArray>? {
        val b0 = input.read()
        if (b0 < 0) return null
        val b1 = input.read()
        var len = (b1 and 0x7f).toLong()
        if (len == 126L) len = ((input.read() shl 8) or input.read()).toLong()
        else if (len == 127L) len = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or input.read().toLong() }
        val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else null
        val payload = input.readNBytes(len.toInt())
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        return (b0 and 0x0f) to payload
    }

    @Synchronized private fun send(s: Socket, op: Int, payload: ByteArray) {
        val out = s.getOutputStream()
        out.write(0x80 or op)
        when {
            payload.size < 126 -> out.write(payload.size)
            payload.size < 65536 -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xff) }
            else -> { out.write(127); for (i in 7 downTo 0) out.write(((payload.size.toLong() shr (8 * i)) and 0xff).toInt()) }
        }
        out.write(payload)
        out.flush()
    }

    private fun forward(out: OutputStream, r: Req) {
        val phone = link ?: return respond(out, 503, """{"error":"phone offline"}""")
        val id = "q${ids.incrementAndGet()}"
        val answer = CompletableFuture<JsonObject>().also { pending[id] = it }
        send(phone.second, 1, buildJsonObject {
            put("id", id); put("method", r.method); put("path", r.path); put("query", r.query)
            putJsonObject("headers") { r.headers.filterKeys { it != "host" && it != "content-length" }.forEach { (k, v) -> put(k, v) } }
            put("body", Base64.getEncoder().encodeToString(r.body))
        }.toString().toByteArray())
        val o = try { answer.get(10, TimeUnit.SECONDS) } catch (e: Exception) { return respond(out, 504) }
        val headers = (o["headers"] as? JsonObject)?.mapValues { (it.value as JsonPrimitive).content }.orEmpty()
        respond(out, (o["status"] as JsonPrimitive).content.toInt(), Base64.getDecoder().decode((o["body"] as JsonPrimitive).content).decodeToString(), headers)
    }
}
