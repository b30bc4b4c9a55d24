package com.pelberio.mika.cap.web.cdp

import com.pelberio.mika.cap.web.WebTab
import com.pelberio.mika.core.cap.web.CapturedResponse
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * A tab's network requests as DevTools reports them: which are in flight, so a settle can wait for
 * the network to go quiet after an action ([markAction]). Requests older than [STALE_MS] (long polls,
 * streams) stop counting.
 */
class NetworkTracker private constructor(private val session: CdpSession, private val clock: () -> Long) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = HashMap<String, Long>()
    @Volatile private var lastActivity = clock()
    @Volatile private var actionAt = clock()
    private val methods = HashMap<String, String>()
    /** Responses received, oldest first, at most [KEEP]. */
    private val responses = ArrayDeque<CapturedResponse>()

    init {
        scope.launch {
            session.events.takeWhile { !session.closed.value }.collect { e ->
                val id = (e.params["requestId"] as? JsonPrimitive)?.contentOrNull ?: return@collect
                synchronized(inFlight) {
                    when (e.method) {
                        "Network.requestWillBeSent" -> {
                            inFlight[id] = clock()
                            ((e.params["request"] as? JsonObject)?.get("method") as? JsonPrimitive)?.contentOrNull?.let { methods[id] = it }
                        }
                        "Network.responseReceived" -> {
                            val r = e.params["response"] as? JsonObject ?: return@collect
                            responses.addLast(CapturedResponse(
                                id = id,
                                url = (r["url"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                                method = methods[id] ?: "GET",
                                status = (r["status"] as? JsonPrimitive)?.intOrNull ?: 0,
                                mime = (r["mimeType"] as? JsonPrimitive)?.contentOrNull,
                                body = null,
                                atMs = clock(),
                            ))
                            while (responses.size > KEEP) responses.removeFirst()
                        }
                        "Network.loadingFinished", "Network.loadingFailed" -> {
                            inFlight.remove(id)
                            methods.remove(id)
                        }
                        else -> return@collect
                    }
                }
                lastActivity = clock()
            }
        }
    }

    /** An action is about to run: requests from before it no longer hold the settle back. */
    fun markAction() {
        synchronized(inFlight) { inFlight.clear() }
        lastActivity = clock()
        actionAt = lastActivity
    }

    /** Responses whose URL contains [urlContains] and whose method is [method], optionally only since the last action; bodies left out. */
    fun list(urlContains: String?, method: String?, sinceLastAction: Boolean): List<CapturedResponse> =
        synchronized(inFlight) { responses.toList() }.filter { r ->
            (urlContains == null || urlContains in r.url) &&
                (method == null || r.method.equals(method, ignoreCase = true)) &&
                (!sinceLastAction || r.atMs >= actionAt)
        }

    /** One response with its body; null when it is no longer kept. */
    suspend fun get(id: String): CapturedResponse? {
        val r = synchronized(inFlight) { responses.lastOrNull { it.id == id } } ?: return null
        val body = runCatching { session.send("Network.getResponseBody", buildJsonObject { put("requestId", id) }) }.getOrNull()
            ?: return r
        val text = (body["body"] as? JsonPrimitive)?.contentOrNull
        val base64 = (body["base64Encoded"] as? JsonPrimitive)?.booleanOrNull == true
        val shown = if (base64) null else text
        return r.copy(body = shown?.take(MAX_BODY), truncated = (shown?.length ?: 0) > MAX_BODY)
    }

    /** Waits up to [timeoutMs] for [isIdle]. */
    suspend fun awaitIdle(timeoutMs: Long): Boolean {
        val deadline = clock() + timeoutMs
        while (true) {
            if (isIdle()) return true
            if (clock() >= deadline) return false
            delay(POLL_MS)
        }
    }

    /** No request is in flight, bar ones stuck for longer than [STALE_MS]. */
    fun isIdle(): Boolean {
        val now = clock()
        return synchronized(inFlight) { inFlight.values.none { now - it < STALE_MS } } && now - lastActivity >= QUIET_MS
    }

    private fun close() = scope.cancel()

    companion object {
        private const val STALE_MS = 10_000L
        private const val QUIET_MS = 300L
        private const val POLL_MS = 100L
        private const val KEEP = 100
        private const val MAX_BODY = 100_000
        private val trackers = WeakHashMap<WebTab, NetworkTracker>()

        /** The tab's tracker; null when the tab has no DevTools session. */
        suspend fun of(tab: WebTab, clock: () -> Long): NetworkTracker? {
            val session = runCatching { tab.devtools.session(tab) }.getOrNull()?.takeUnless { it.closed.value } ?: return null
            synchronized(trackers) {
                trackers[tab]?.takeIf { it.session === session }?.let { return it }
            }
            runCatching { session.send("Network.enable") }.onFailure { return null }
            return synchronized(trackers) {
                trackers[tab]?.takeIf { it.session === session } ?: NetworkTracker(session, clock).also {
                    trackers.put(tab, it)?.close()
                }
            }
        }
    }
}
