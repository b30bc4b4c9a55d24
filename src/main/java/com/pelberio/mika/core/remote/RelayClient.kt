package com.pelberio.mika.core.remote

import java.net.InetAddress
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The phone's side of a relay gateway: a WebSocket the phone dials out to `/device/connect` with
 * its device token, over which the gateway passes the HTTP requests its clients sent to the
 * gateway's /mcp. Each request frame is answered through [handle] with a response frame of the
 * same id. A dropped link is dialled again with growing pauses; a refused token (401/403) or
 * another protocol version (426) stops dialling.
 *
 * Frames are JSON text. Request: {"id", "method", "path", "query", "headers", "body" (base64)};
 * response: {"id", "status", "headers", "body" (base64)}.
 */
class RelayClient(
    private val scope: CoroutineScope,
    private val handle: (HttpRequest) -> HttpResponse,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val mutable = MutableStateFlow(RelayState.Off)
    val state: StateFlow<RelayState> = mutable.asStateFlow()

    private var pairing: RelayPairing? = null
    private var job: Job? = null
    private var socket: WebSocket? = null
    private var wake = MutableStateFlow(0)

    /** Dials [pairing] and keeps the link up; a running link to the same pairing is kept. */
    @Synchronized fun start(pairing: RelayPairing) {
        if (this.pairing == pairing && job?.isActive == true) return
        stop()
        this.pairing = pairing
        mutable.value = RelayState.Connecting
        job = scope.launch { dialLoop(pairing) }
    }

    @Synchronized fun stop() {
        job?.cancel()
        job = null
        socket?.cancel()
        socket = null
        pairing = null
        mutable.value = RelayState.Off
    }

    /** The network came back: dial now instead of after the pause. */
    fun reconnect() {
        wake.value++
    }

    private suspend fun dialLoop(p: RelayPairing) {
        var pause = MIN_PAUSE_MS
        while (true) {
            mutable.value = RelayState.Connecting
            val end = connect(p)
            when (end) {
                Ended.Refused -> { mutable.value = RelayState.Unauthorized; return }
                Ended.Incompatible -> { mutable.value = RelayState.Incompatible; return }
                Ended.WasOnline -> pause = MIN_PAUSE_MS
                Ended.Failed -> Unit
            }
            mutable.value = RelayState.Offline
            val seen = wake.value
            val waited = kotlinx.coroutines.withTimeoutOrNull(pause) { wake.first { it != seen } }
            if (waited == null) pause = (pause * 2).coerceAtMost(MAX_PAUSE_MS)
        }
    }

    private enum class Ended { Refused, Incompatible, WasOnline, Failed }

    private suspend fun connect(p: RelayPairing): Ended {
        val base = p.gateway.toHttpUrl()
        val url = base.newBuilder().encodedPath("/device/connect").build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${p.deviceToken}")
            .header(VERSION_HEADER, PROTOCOL_VERSION)
            .build()
        val done = kotlinx.coroutines.CompletableDeferred<Ended>()
        var online = false
        val ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                online = true
                mutable.value = RelayState.Online
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                scope.launch { answer(webSocket, text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                done.complete(if (online) Ended.WasOnline else Ended.Failed)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                done.complete(if (online) Ended.WasOnline else Ended.Failed)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                done.complete(
                    when (response?.code) {
                        401, 403 -> Ended.Refused
                        426 -> Ended.Incompatible
                        else -> if (online) Ended.WasOnline else Ended.Failed
                    },
                )
            }
        })
        synchronized(this) { socket = ws }
        return try {
            done.await()
        } finally {
            ws.cancel()
        }
    }

    private fun answer(ws: WebSocket, text: String) {
        val frame = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return
        fun s(k: String) = (frame[k] as? JsonPrimitive)?.contentOrNull
        val id = s("id") ?: return
        val response = try {
            val headers = (frame["headers"] as? JsonObject)
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k.lowercase() to it } }
                ?.toMap().orEmpty()
            handle(
                HttpRequest(
                    method = s("method")?.uppercase() ?: "GET",
                    path = s("path") ?: "/",
                    query = s("query").orEmpty(),
                    headers = headers,
                    body = s("body")?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0),
                    remote = RELAY_PEER,
                    source = "relay",
                ),
            )
        } catch (e: Exception) {
            RemoteTaskApi.error(500, "internal", "Internal error")
        }
        ws.send(buildJsonObject {
            put("id", id)
            put("status", response.status)
            putJsonObject("headers") {
                response.contentType?.let { put("Content-Type", it) }
                response.headers.forEach { (k, v) -> put(k, v) }
            }
            put("body", Base64.getEncoder().encodeToString(response.body))
        }.toString())
    }

    companion object {
        const val VERSION_HEADER = "X-Mika-Relay"
        const val PROTOCOL_VERSION = "1"
        private const val MIN_PAUSE_MS = 2_000L
        private const val MAX_PAUSE_MS = 60_000L
        /** Requests through the relay come from no local peer: never loopback, never private. */
        private val RELAY_PEER: InetAddress = InetAddress.getByAddress("relay", byteArrayOf(0, 0, 0, 0))
    }
}
