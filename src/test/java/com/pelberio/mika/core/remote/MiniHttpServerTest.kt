package com.pelberio.mika.core.remote

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The framing rules of [MiniHttpServer]: what it refuses before the handler sees a request. */
class MiniHttpServerTest {
    /** The raw answer to [raw]; empty when the server hung up without one. */
    private fun exchange(port: Int, raw: String): String = Socket(InetAddress.getLoopbackAddress(), port).use { s ->
        s.soTimeout = 5_000
        try {
            s.getOutputStream().apply { write(raw.toByteArray()); flush() }
            s.getInputStream().readBytes().decodeToString()
        } catch (e: java.net.SocketException) {
            ""
        }
    }

    @Test
    fun malformedOversizedAndFailingRequestsGetTheirStatus() {
        val errors = mutableListOf<Throwable>()
        var allow = true
        val server = MiniHttpServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), { req ->
            if (req.path == "/boom") error("handler broke")
            HttpResponse.json(200, """{"got":${req.body.size}}""")
        }, peerCheck = { _, _ -> allow }, onError = { errors += it }, maxBody = 1_000)
        server.start()
        try {
            val port = server.port
            assertTrue(exchange(port, "POST /x HTTP/1.1\r\nContent-Length: 3\r\n\r\nabc").let { it.startsWith("HTTP/1.1 200") && it.endsWith("""{"got":3}""") })
            assertTrue(exchange(port, "GARBAGE\r\n\r\n").startsWith("HTTP/1.1 400"))
            assertTrue(exchange(port, "POST /x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n0\r\n\r\n").startsWith("HTTP/1.1 501"))
            assertTrue(exchange(port, "POST /x HTTP/1.1\r\nContent-Length: 1001\r\n\r\n").startsWith("HTTP/1.1 413"))
            assertTrue(exchange(port, "GET /boom HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 500"))
            assertEquals("handler broke", errors.single().message)
            allow = false
            assertEquals("", exchange(port, "GET /x HTTP/1.1\r\n\r\n"))
        } finally {
            server.stop()
        }
        assertEquals(-1, server.port)
    }
}
