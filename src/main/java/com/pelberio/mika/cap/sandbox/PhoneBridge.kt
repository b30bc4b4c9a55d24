package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.core.cap.sandbox.PhoneCommandHandler
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The host end of the phone commands one sandbox run sends back: a loopback listener that lives as
 * long as the run, named to the guest by MIKA_BRIDGE ([name], `host:port`) and guarded by MIKA_TOKEN
 * ([token]). Each connection carries one request line `{"token", "command", "args"}` and gets one
 * JSON line back, from [handler]; commands run one at a time.
 */
internal class PhoneBridge private constructor(
    private val handler: PhoneCommandHandler,
    private val scope: CoroutineScope,
) : Closeable {
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    private val clients = java.util.Collections.synchronizedSet(HashSet<Socket>())
    private val turn = Mutex()

    val name: String = "${server.inetAddress.hostAddress}:${server.localPort}"
    val token: String = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun start() {
        scope.launch {
            while (isActive) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                clients += s
                launch { s.use { serve(it) }; clients -= s }
            }
        }
    }

    private suspend fun serve(s: Socket) {
        val line = runCatching { s.getInputStream().bufferedReader().readLine() }.getOrNull() ?: return
        val answer = try {
            val request = Json.parseToJsonElement(line) as? JsonObject ?: error("bad_request")
            val sent = request["token"]?.jsonPrimitive?.contentOrNull.orEmpty()
            if (!MessageDigest.isEqual(sent.toByteArray(), token.toByteArray())) {
                failure("bad_token")
            } else {
                val command = request["command"]?.jsonPrimitive?.contentOrNull ?: error("no_command")
                val args = request["args"] as? JsonObject ?: JsonObject(emptyMap())
                turn.withLock { handler.call(command, args) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure(e.message ?: e.javaClass.simpleName)
        }
        runCatching {
            s.getOutputStream().write((answer.toString() + "\n").toByteArray(Charsets.UTF_8))
            s.getOutputStream().flush()
        }
    }

    private fun failure(error: String) = buildJsonObject { put("ok", false); put("error", error) }

    override fun close() {
        runCatching { server.close() }
        synchronized(clients) { clients.forEach { runCatching { it.close() } } }
        scope.cancel()
    }

    companion object {
        /** Opens a bridge to [handler], its work a child of the calling coroutine. */
        suspend fun open(handler: PhoneCommandHandler): PhoneBridge {
            val parent = currentCoroutineContext()[Job]
            return PhoneBridge(handler, CoroutineScope(SupervisorJob(parent) + Dispatchers.IO)).also { it.start() }
        }
    }
}
