package com.pelberio.mika.voice

import com.pelberio.mika.core.net.NetProxy
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Doubao streaming-recognition credentials: an API key, or (older consoles) an app id with an
 * access token. Exactly one kind must be filled in.
 */
data class DoubaoCredentials(val apiKey: String, val appId: String, val accessKey: String) {
    val valid: Boolean
        get() = apiKey.isNotBlank() || (appId.isNotBlank() && accessKey.isNotBlank())

    override fun toString(): String = "DoubaoCredentials(redacted)"
}

/** One open recognition socket: binary frames out, binary frames in. */
interface DoubaoSocket {
    val incoming: ReceiveChannel<ByteArray>
    suspend fun send(bytes: ByteArray)
    fun close()
}

/** The binary framing of the Doubao streaming recognizer. */
object DoubaoProtocol {
    /** The plans the app offers (duration billed, concurrency billed). */
    val resources: Set<String> = setOf("volc.seedasr.sauc.duration", "volc.seedasr.sauc.concurrent")

    private const val VERSION_AND_HEADER = 0x11
    private const val FULL_CLIENT_REQUEST = 0x1
    private const val AUDIO_ONLY = 0x2
    private const val FULL_SERVER_RESPONSE = 0x9
    private const val ERROR = 0xF
    private const val FLAG_SEQUENCE = 0x1
    private const val FLAG_LAST = 0x2
    private const val JSON = 0x1
    private const val GZIP = 0x1

    /** A server frame: its recognised [text] so far, and whether it is the [last]. */
    data class Response(val text: String?, val last: Boolean)

    /** The service answered with an error frame. */
    class ServiceError(val code: Int, message: String) : IOException("Doubao ASR error $code: $message")

    /** The opening request: audio format and recognition options as JSON. */
    fun initial(): ByteArray {
        val body = buildJsonObject {
            putJsonObject("user") { put("uid", "mika") }
            putJsonObject("audio") {
                put("format", "pcm"); put("rate", Wav.RATE); put("bits", 16); put("channel", 1)
            }
            putJsonObject("request") {
                put("model_name", "bigmodel"); put("enable_punc", true); put("enable_itn", true)
            }
        }.toString().toByteArray()
        return frame(FULL_CLIENT_REQUEST, 0, JSON shl 4, body)
    }

    /** One audio packet of little-endian 16-bit samples; [last] closes the stream. */
    fun audio(samples: ShortArray, last: Boolean): ByteArray {
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { pcm.putShort(it) }
        return frame(AUDIO_ONLY, if (last) FLAG_LAST else 0, 0, pcm.array())
    }

    /** Parses a server frame; an error frame throws [ServiceError]. */
    fun response(bytes: ByteArray): Response {
        require(bytes.size >= 4) { "short frame" }
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        val headerSize = (bytes[0].toInt() and 0x0F) * 4
        val type = (bytes[1].toInt() shr 4) and 0x0F
        val flags = bytes[1].toInt() and 0x0F
        val compression = bytes[2].toInt() and 0x0F
        b.position(headerSize)
        if (type == ERROR) {
            val code = b.int
            val size = b.int
            val msg = ByteArray(size.coerceIn(0, b.remaining())).also { b.get(it) }
            throw ServiceError(code, String(unpack(msg, compression)))
        }
        require(type == FULL_SERVER_RESPONSE) { "unexpected frame type $type" }
        if (flags and FLAG_SEQUENCE != 0) b.int
        val size = b.int
        val payload = unpack(ByteArray(size.coerceIn(0, b.remaining())).also { b.get(it) }, compression)
        val root = if (payload.isEmpty()) null else Json.parseToJsonElement(String(payload)) as? JsonObject
        val result = root?.get("result")
        val text = ((result as? JsonObject) ?: ((result as? JsonArray)?.firstOrNull() as? JsonObject))
            ?.get("text")?.let { (it as? JsonPrimitive)?.contentOrNull }
        return Response(text, flags and FLAG_LAST != 0)
    }

    private fun frame(type: Int, flags: Int, serialization: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size).order(ByteOrder.BIG_ENDIAN)
            .put(VERSION_AND_HEADER.toByte())
            .put(((type shl 4) or flags).toByte())
            .put(serialization.toByte())
            .put(0)
            .putInt(payload.size)
            .put(payload)
            .array()

    private fun unpack(bytes: ByteArray, compression: Int): ByteArray =
        if (compression == GZIP && bytes.isNotEmpty()) GZIPInputStream(ByteArrayInputStream(bytes)).readBytes() else bytes
}

/** Opens recognition sockets over OkHttp; [url] is the service endpoint. */
class DoubaoTransport(
    private val url: String = DEFAULT_URL,
    private val http: OkHttpClient = NetProxy.shared.client(OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS)),
) {
    /** Connects with [creds] on the plan [resourceId]; throws when the socket does not open. */
    suspend fun connect(creds: DoubaoCredentials, resourceId: String): DoubaoSocket {
        val request = Request.Builder().url(url).apply {
            if (creds.apiKey.isNotBlank()) {
                header("X-Api-Key", creds.apiKey)
            } else {
                header("X-Api-App-Key", creds.appId)
                header("X-Api-Access-Key", creds.accessKey)
            }
            header("X-Api-Resource-Id", resourceId)
            header("X-Api-Connect-Id", UUID.randomUUID().toString())
        }.build()
        val opened = CompletableDeferred<Unit>()
        val frames = Channel<ByteArray>(Channel.UNLIMITED)
        val ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.complete(Unit)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                frames.trySend(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                frames.close()
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val e = t as? IOException ?: IOException(t)
                opened.completeExceptionally(e)
                frames.close(e)
            }
        })
        try {
            opened.await()
        } catch (e: Throwable) {
            ws.cancel()
            throw e
        }
        return object : DoubaoSocket {
            override val incoming: ReceiveChannel<ByteArray> = frames
            override suspend fun send(bytes: ByteArray) {
                if (!ws.send(bytes.toByteString())) throw IOException("Doubao socket closed")
            }
            override fun close() {
                ws.close(1000, null)
                frames.close()
            }
        }
    }

    companion object {
        const val DEFAULT_URL = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel"
    }
}
