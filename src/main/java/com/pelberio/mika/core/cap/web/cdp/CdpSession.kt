package com.pelberio.mika.core.cap.web.cdp

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One Chrome DevTools Protocol connection to a page, over an okhttp WebSocket at [url]. Commands
 * are matched to their answers by id; events go to [events].
 */
class CdpSession(url: String, client: OkHttpClient = OkHttpClient()) {
    /** A protocol event: its method and parameters. */
    data class Event(val method: String, val params: JsonObject)

    private val ids = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private val _closed = MutableStateFlow(false)
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var closeReason: String? = null
    private val open = CompletableDeferred<Unit>()

    /** Input gestures take turns, so two never interleave on one page. */
    internal val inputLock = Mutex()

    val closed: StateFlow<Boolean> = _closed.asStateFlow()
    val events: SharedFlow<Event> = _events.asSharedFlow()

    private val socket: WebSocket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            open.complete(Unit)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = runCatching { JSON.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return
            val id = (o["id"] as? JsonPrimitive)?.intOrNull
            if (id != null) {
                pending.remove(id)?.complete(o)
                return
            }
            val method = (o["method"] as? JsonPrimitive)?.contentOrNull ?: return
            _events.tryEmit(Event(method, o["params"] as? JsonObject ?: JsonObject(emptyMap())))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
            ended(reason.ifEmpty { "closed ($code)" })
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = ended(reason.ifEmpty { "closed ($code)" })

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ended(t.message ?: t.javaClass.simpleName)
    })

    /**
     * Sends [method] with [params] and waits up to [timeoutMs] for its result. Throws
     * [CdpTimeoutException], [CdpConnectionClosedException] or [CdpException].
     */
    suspend fun send(method: String, params: JsonObject = JsonObject(emptyMap()), timeoutMs: Long = 5_000): JsonObject {
        if (_closed.value) throw CdpConnectionClosedException(closeReason)
        if (withTimeoutOrNull(timeoutMs) { open.await() } == null) {
            if (_closed.value) throw CdpConnectionClosedException(closeReason)
            throw CdpTimeoutException(method, timeoutMs)
        }
        val id = ids.incrementAndGet()
        val answer = CompletableDeferred<JsonObject>()
        pending[id] = answer
        val frame = buildJsonObject { put("id", id); put("method", method); put("params", params) }
        if (!socket.send(frame.toString())) {
            pending.remove(id)
            throw CdpConnectionClosedException(closeReason)
        }
        val o = try {
            withTimeoutOrNull(timeoutMs) { answer.await() }
        } finally {
            pending.remove(id)
        } ?: throw CdpTimeoutException(method, timeoutMs)
        (o["error"] as? JsonObject)?.let { e ->
            if (o["closed"] == JsonPrimitive(true)) throw CdpConnectionClosedException(closeReason)
            throw CdpException(method, (e["code"] as? JsonPrimitive)?.intOrNull ?: 0,
                (e["message"] as? JsonPrimitive)?.contentOrNull ?: "error")
        }
        return o["result"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /**
     * Runs one input gesture [block] under the input lock, within [timeoutMs], paced by [pacing].
     * [InputOutcome.NotSent] when it failed before any event reached the page,
     * [InputOutcome.Uncertain] when it failed after one may have.
     */
    suspend fun <T> input(timeoutMs: Long, pacing: InputPacing, block: suspend InputTrack.() -> T): InputOutcome<T> =
        inputLock.withLock {
            val track = InputTrack(this, pacing, timeoutMs)
            try {
                InputOutcome.Done(track.block())
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                if (track.sent) InputOutcome.Uncertain(e) else InputOutcome.NotSent(e)
            }
        }

    fun close() {
        socket.close(1000, "done")
        ended("closed by client")
    }

    private fun ended(reason: String) {
        if (_closed.value) return
        closeReason = reason
        _closed.value = true
        open.completeExceptionally(CdpConnectionClosedException(reason))
        val closedAnswer = buildJsonObject {
            put("closed", true)
            put("error", buildJsonObject { put("code", -1); put("message", reason) })
        }
        pending.values.forEach { it.complete(closedAnswer) }
        pending.clear()
    }

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
