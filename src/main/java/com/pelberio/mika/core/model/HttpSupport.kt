package com.pelberio.mika.core.model

import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.net.ProxyFailure
import com.pelberio.mika.core.trace.TraceCall
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The HTTP calls of every model: cancellable, with transport failures turned into [ModelError]s
 * (network, proxy, cut stream). HTTP error statuses come back as results for the caller to map
 * in its provider's terms.
 */
object HttpSupport {
    /** Sends [request] and reads the whole body. */
    suspend fun execute(http: OkHttpClient, request: Request): HttpResult =
        call(http, request) { response ->
            val body = try {
                response.body?.string().orEmpty()
            } catch (e: IOException) {
                throw ModelError.Network(e)
            }
            HttpResult(response.code, response.header("Retry-After"), body)
        }

    /**
     * Sends [request]; a successful event-stream reply is fed to [consume] one event payload at a
     * time and comes back with an empty body. Any other reply (an error, or a plain JSON answer to
     * a streaming request) comes back whole. A stream that breaks off is [ModelError.StreamCut].
     */
    suspend fun stream(http: OkHttpClient, request: Request, consume: (String) -> Unit): HttpResult =
        call(http, request) { response ->
            val retryAfter = response.header("Retry-After")
            val body = response.body
            val eventStream = response.header("Content-Type").orEmpty().contains("event-stream")
            if (!response.isSuccessful || body == null) {
                return@call HttpResult(response.code, retryAfter, try { body?.string().orEmpty() } catch (e: IOException) { "" })
            }
            if (!eventStream) {
                val text = try { body.string() } catch (e: IOException) { throw ModelError.StreamCut(e) }
                // Some servers send events without the event-stream type; read them as events.
                val t = text.trimStart()
                if (!t.startsWith("data:") && !t.startsWith("event:")) return@call HttpResult(response.code, retryAfter, text)
                val events = SseLines()
                text.lineSequence().forEach { line -> events.line(line)?.let { deliver(it, consume) } }
                events.end()?.let { deliver(it, consume) }
                return@call HttpResult(response.code, retryAfter, "")
            }
            val events = SseLines()
            val source = body.source()
            try {
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    events.line(line)?.let { deliver(it, consume) }
                }
            } catch (e: IOException) {
                throw ModelError.StreamCut(e)
            }
            events.end()?.let { deliver(it, consume) }
            HttpResult(response.code, retryAfter, "")
        }

    private fun deliver(payload: String, consume: (String) -> Unit) {
        try {
            consume(payload)
        } catch (e: ModelError) {
            throw e
        } catch (e: Exception) {
            throw ModelError.BadResponse(e.message.orEmpty().take(200), e)
        }
    }

    /** Server-sent-event framing: data lines gather until a blank line ends the event. */
    private class SseLines {
        private val data = ArrayList<String>()

        fun line(line: String): String? = when {
            line.isEmpty() -> end()
            line.startsWith("data:") -> { data += line.removePrefix("data:").removePrefix(" "); null }
            else -> null // event:, id:, retry: and comments carry nothing the decoders need
        }

        fun end(): String? = if (data.isEmpty()) null else data.joinToString("\n").also { data.clear() }
    }

    private suspend fun <T> call(http: OkHttpClient, request: Request, read: (Response) -> T): T {
        val trace = currentCoroutineContext()[TraceCall.Key]
        request.tag(InferenceRequest::class.java)?.let { trace?.requests?.add(it) }
        return suspendCancellableCoroutine { cont ->
            val call = http.newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(transportError(request, e))
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        response.use {
                            trace?.status = it.code
                            if (it.code == 407) throw ModelError.Proxy(ProxyFailure.AuthFailed)
                            read(it)
                        }
                    } catch (e: Throwable) {
                        cont.resumeWithException(e)
                        return
                    }
                    cont.resume(result)
                }
            })
        }
    }

    /** A failure before any reply: through a configured proxy it is the proxy's, else the network's. */
    private fun transportError(request: Request, e: IOException): ModelError {
        if (NetProxy.shared.proxyFor(request.url.host) == null) return ModelError.Network(e)
        val auth = e.message.orEmpty().contains("authenticate", ignoreCase = true) ||
            e.message.orEmpty().contains("407")
        return ModelError.Proxy(if (auth) ProxyFailure.AuthFailed else ProxyFailure.Unreachable, e)
    }
}
