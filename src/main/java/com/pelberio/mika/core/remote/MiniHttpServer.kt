package com.pelberio.mika.core.remote

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * A small HTTP/1.1 server over a [ServerSocket]: one thread accepts, a bounded pool serves.
 * Requests are read with Content-Length bodies only (no chunked uploads), a peer that
 * [peerCheck] refuses is dropped before anything is read, and every connection closes after its
 * response. Errors inside [handler] become a 500; errors of the server itself go to [onError].
 */
class MiniHttpServer(
    private val bindAddress: InetSocketAddress,
    private val handler: (HttpRequest) -> HttpResponse,
    private val peerCheck: (local: java.net.InetAddress, remote: java.net.InetAddress) -> Boolean = { _, _ -> true },
    private val onError: (Throwable) -> Unit = {},
    private val maxBody: Int = MAX_BODY,
    private val threads: Int = THREADS,
) {
    @Volatile private var socket: ServerSocket? = null
    private var pool: ExecutorService? = null
    private var acceptor: Thread? = null

    /** The bound port, or -1 when stopped. */
    val port: Int get() = socket?.localPort ?: -1

    @Synchronized fun start() {
        check(socket == null) { "already started" }
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(bindAddress)
        val count = AtomicInteger()
        val workers = Executors.newFixedThreadPool(threads) { r ->
            Thread(r, "mini-http-${count.incrementAndGet()}").apply { isDaemon = true }
        }
        socket = s
        pool = workers
        acceptor = Thread({ acceptLoop(s, workers) }, "mini-http-accept").apply {
            isDaemon = true
            start()
        }
    }

    @Synchronized fun stop() {
        runCatching { socket?.close() }
        socket = null
        pool?.shutdownNow()
        pool = null
        acceptor = null
    }

    private fun acceptLoop(s: ServerSocket, workers: ExecutorService) {
        while (!s.isClosed) {
            val client = try {
                s.accept()
            } catch (e: IOException) {
                if (!s.isClosed) onError(e)
                break
            }
            if (!peerCheck(client.localAddress, client.inetAddress)) {
                runCatching { client.close() }
                continue
            }
            try {
                workers.execute { serve(client) }
            } catch (e: Exception) {
                runCatching { client.close() }
            }
        }
    }

    private fun serve(client: Socket) {
        client.use { c ->
            try {
                c.soTimeout = READ_TIMEOUT_MS
                val input = BufferedInputStream(c.getInputStream())
                val response = try {
                    val req = read(input, c) ?: return
                    try {
                        handler(req)
                    } catch (e: Exception) {
                        onError(e)
                        RemoteTaskApi.error(500, "internal", "Internal error")
                    }
                } catch (e: BadRequest) {
                    RemoteTaskApi.error(e.status, "bad_request", e.message.orEmpty())
                }
                write(c, response)
            } catch (_: SocketTimeoutException) {
            } catch (_: SocketException) {
            } catch (e: IOException) {
                onError(e)
            }
        }
    }

    private class BadRequest(val status: Int, message: String) : Exception(message)

    private fun read(input: InputStream, c: Socket): HttpRequest? {
        val requestLine = line(input) ?: return null
        val parts = requestLine.split(' ')
        if (parts.size != 3 || !parts[2].startsWith("HTTP/1.")) throw BadRequest(400, "Malformed request line")
        val headers = LinkedHashMap<String, String>()
        var size = 0
        while (true) {
            val h = line(input) ?: throw BadRequest(400, "Truncated headers")
            if (h.isEmpty()) break
            size += h.length
            if (size > MAX_HEADERS || headers.size >= 100) throw BadRequest(431, "Headers too large")
            val colon = h.indexOf(':')
            if (colon <= 0) throw BadRequest(400, "Malformed header")
            val name = h.substring(0, colon).trim().lowercase()
            val value = h.substring(colon + 1).trim()
            headers[name] = headers[name]?.let { "$it, $value" } ?: value
        }
        if (headers["transfer-encoding"] != null) throw BadRequest(501, "Chunked bodies are not supported")
        val length = headers["content-length"]?.let { it.toIntOrNull() ?: throw BadRequest(400, "Bad Content-Length") } ?: 0
        if (length < 0) throw BadRequest(400, "Bad Content-Length")
        if (length > maxBody) throw BadRequest(413, "Body too large")
        val body = ByteArray(length)
        var got = 0
        while (got < length) {
            val n = input.read(body, got, length - got)
            if (n < 0) throw BadRequest(400, "Truncated body")
            got += n
        }
        val target = parts[1]
        val q = target.indexOf('?')
        val path = if (q < 0) target else target.substring(0, q)
        val query = if (q < 0) "" else target.substring(q + 1)
        return HttpRequest(
            method = parts[0].uppercase(),
            path = path,
            query = query,
            headers = headers,
            body = body,
            remote = c.inetAddress,
            source = c.inetAddress.hostAddress ?: "?",
        )
    }

    /** One CRLF- (or LF-) ended line in ISO-8859-1, or null at end of stream. */
    private fun line(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (out.size() == 0) null else out.toString(Charsets.ISO_8859_1.name())
            if (b == '\n'.code) break
            if (out.size() > MAX_LINE) throw BadRequest(414, "Line too long")
            out.write(b)
        }
        return out.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
    }

    private fun write(c: Socket, r: HttpResponse) {
        val head = StringBuilder()
        head.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n")
        r.contentType?.let { head.append("Content-Type: ").append(it).append("\r\n") }
        head.append("Content-Length: ").append(r.body.size).append("\r\n")
        head.append("Cache-Control: no-store\r\n")
        head.append("Connection: close\r\n")
        for ((k, v) in r.headers) head.append(k).append(": ").append(v).append("\r\n")
        head.append("\r\n")
        val out = c.getOutputStream()
        out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        out.write(r.body)
        out.flush()
    }

    companion object {
        const val MAX_BODY = 1 shl 20
        private const val MAX_HEADERS = 32 * 1024
        private const val MAX_LINE = 16 * 1024
        private const val READ_TIMEOUT_MS = 70_000
        private const val THREADS = 8

        fun reason(status: Int): String = when (status) {
            200 -> "OK"; 201 -> "Created"; 202 -> "Accepted"; 204 -> "No Content"
            400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"
            405 -> "Method Not Allowed"; 406 -> "Not Acceptable"; 409 -> "Conflict"; 410 -> "Gone"
            413 -> "Payload Too Large"; 414 -> "URI Too Long"; 415 -> "Unsupported Media Type"
            429 -> "Too Many Requests"; 431 -> "Request Header Fields Too Large"
            500 -> "Internal Server Error"; 501 -> "Not Implemented"; 503 -> "Service Unavailable"
            else -> "Status"
        }
    }
}
