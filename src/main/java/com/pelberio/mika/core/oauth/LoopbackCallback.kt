package com.pelberio.mika.core.oauth

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The redirect target of a browser sign-in (RFC 8252 loopback redirect): a one-request HTTP
 * listener on this device's loopback interface. [redirectUri] is what the provider sends the
 * browser back to; [await] returns that request's query parameters.
 */
internal class LoopbackCallback(private val path: String = "/callback") : Closeable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    val redirectUri: String = "http://localhost:${server.localPort}$path"

    /** The redirect target on [host] (a loopback name or address) instead of `localhost`. */
    fun redirectUri(host: String): String = "http://$host:${server.localPort}$path"

    /**
     * Waits up to [timeoutMs] for the browser's request on [path] and answers it with a short
     * page; other requests (a favicon) get 404 and waiting goes on. Null on timeout.
     */
    suspend fun await(timeoutMs: Long): Map<String, String>? = await(timeoutMs, { true }) { PAGE }

    /**
     * Like [await], but only a redirect whose query passes [accept] is taken (others get 404 and
     * waiting goes on), and [page] handles it and gives the page the browser is answered with.
     */
    suspend fun await(
        timeoutMs: Long,
        accept: (Map<String, String>) -> Boolean,
        page: suspend (Map<String, String>) -> String,
    ): Map<String, String>? = withContext(Dispatchers.IO) {
        val deadline = System.currentTimeMillis() + timeoutMs
        var query: Map<String, String>? = null
        while (query == null && System.currentTimeMillis() < deadline) {
            // Short waits, so a cancelled sign-in stops listening soon.
            server.soTimeout = minOf(deadline - System.currentTimeMillis(), SLICE_MS).toInt().coerceAtLeast(1)
            val socket = try {
                server.accept()
            } catch (e: SocketTimeoutException) {
                ensureActive()
                continue
            } catch (e: SocketException) {
                break
            }
            // A connection that sends nothing is dropped after a short wait, and waiting goes on.
            socket.soTimeout = SLICE_MS.toInt()
            try {
                socket.use { s -> query = answer(s, accept, page) }
            } catch (e: SocketTimeoutException) {
                ensureActive()
            }
        }
        query
    }

    /** Reads one request and answers it; its query when it was the redirect. */
    private suspend fun answer(
        s: Socket,
        accept: (Map<String, String>) -> Boolean,
        page: suspend (Map<String, String>) -> String,
    ): Map<String, String>? {
        val reader = s.getInputStream().bufferedReader()
        val line = reader.readLine().orEmpty()
        while (reader.readLine()?.isNotEmpty() == true) Unit
        val target = line.split(' ').getOrNull(1).orEmpty()
        val hit = if (target.substringBefore('?') == path) query(target.substringAfter('?', "")) else null
        val ok = hit != null && accept(hit)
        val body = if (ok) page(hit!!) else "not found"
        val status = if (ok) "200 OK" else "404 Not Found"
        s.getOutputStream().write(
            ("HTTP/1.1 $status\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n" +
                "Content-Length: ${body.toByteArray().size}\r\n\r\n$body").toByteArray(),
        )
        return if (ok) hit else null
    }

    override fun close() = server.close()

    companion object {
        private const val SLICE_MS = 500L
        private const val PAGE = "<!doctype html><meta charset=utf-8><p>登录已完成，请回到应用。</p>"

        fun open(): LoopbackCallback = LoopbackCallback()

        fun query(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }.associate { kv ->
            URLDecoder.decode(kv.substringBefore('='), "UTF-8") to URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8")
        }
    }
}
