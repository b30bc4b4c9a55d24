package com.pelberio.mika.core.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.relay.RelayStandIn

/** Pairing with a relay gateway ([RelayGateway]) and the phone's link through it ([RelayClient]), against the relay stand-in. */
class RelayTest {
    private val noTasks = object : RemoteTasks {
        override fun start(goal: String, conversation: String?, requestId: String?) = StartOutcome.Refused("no tasks here")
        override fun get(id: String): RemoteTask? = null
        override fun list(limit: Int) = emptyList<RemoteTask>()
        override fun answer(id: String, text: String) = false
        override fun cancel(id: String) = false
        override fun steer(id: String, text: String): String? = null
    }

    private fun post(url: String, token: String, body: String) = OkHttpClient().newCall(
        Request.Builder().url(url).header("Authorization", "Bearer $token").post(body.toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.code to it.body!!.string() }

    @Test
    fun pairServeThroughTheRelayAndUnpair() = RelayStandIn(setOf("PAIR-1234-CODE")).use { relay ->
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            runBlocking {
                val gateway = RelayGateway(RelayGateway.parse(relay.url, allowLoopbackHttp = true), RelayGateway.http())
                val pairing = gateway.pair("PAIR-1234-CODE")
                assertEquals(relay.url to 43, pairing.gateway to pairing.deviceToken.length)
                // As the app joins it: the relay's requests pass the access check, then the endpoints.
                val access = RemoteAccess(token = { "s3cret" })
                val endpoints = RemoteEndpoints(noTasks, "9.9")
                val client = RelayClient(scope, { req -> access.handle(req) { endpoints.handle(it) } })
                client.start(pairing)
                withTimeout(10_000) { client.state.first { it == RelayState.Online } }

                val (status, body) = post(relay.url + "mcp", "s3cret", """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{}}""")
                assertEquals(200, status)
                assertTrue(body, body.contains("\"name\":\"mika\""))
                assertEquals(401, post(relay.url + "mcp", "guess", """{"jsonrpc":"2.0","id":2,"method":"ping"}""").first)

                gateway.unpair(pairing.deviceToken)
                withTimeout(10_000) { client.state.first { it == RelayState.Offline } }
                client.reconnect()
                withTimeout(10_000) { client.state.first { it == RelayState.Unauthorized } }
                client.stop()
                assertEquals(RelayState.Off, client.state.value)
            }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun pairingRefusesBadCodesAndGateways() = RelayStandIn(setOf("PAIR-1234-CODE")).use { relay ->
        val gateway = RelayGateway(RelayGateway.parse(relay.url, allowLoopbackHttp = true), RelayGateway.http())
        runBlocking {
            assertTrue(runCatching { gateway.pair("WRONG-123-CODE") }.exceptionOrNull().let { it is RelayGateway.Failure && it.unauthorized })
            assertTrue(runCatching { gateway.pair("short") }.exceptionOrNull() is IllegalArgumentException)
            gateway.pair("PAIR-1234-CODE")
            // A code is good once.
            assertTrue(runCatching { gateway.pair("PAIR-1234-CODE") }.exceptionOrNull() is RelayGateway.Failure)
        }
        assertThrows(IllegalArgumentException::class.java) { RelayGateway.parse(relay.url) }
        assertThrows(IllegalArgumentException::class.java) { RelayGateway.parse("http://localhost:8080/", allowLoopbackHttp = true) }
        assertThrows(IllegalArgumentException::class.java) { RelayGateway.parse("https://relay.example/mcp") }
        assertEquals("relay.example", RelayGateway.parse("https://relay.example/").host)
    }
}
