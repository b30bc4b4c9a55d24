package com.pelberio.mika.core.trace

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The detailed trace of one run: every model call with the exact payloads sent, what came back
 * and how long it took. Kept in memory until the run ends and a [TraceStore] takes it.
 */
class RunTrace(val runId: String, private val now: () -> Long = System::currentTimeMillis) {
    private val _calls: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /** The recorded calls, oldest first. */
    val calls: List<JsonObject> get() = synchronized(_calls) { _calls.toList() }

    /**
     * Runs [send] as a traced call of [model] at [step]. [verbOf] names the verb of each tool
     * called; [change] says why the history differs from the previous call, if it does.
     */
    suspend fun modelCall(
        step: Int,
        model: ChatModel,
        verbOf: (String) -> Any?,
        change: String?,
        messages: List<Message>,
        send: suspend () -> ModelReply,
    ): ModelReply {
        val call = TraceCall()
        val started = now()
        var reply: ModelReply? = null
        var error: Throwable? = null
        try {
            return withContext(call) { send() }.also { reply = it }
        } catch (e: Throwable) {
            error = e
            throw e
        } finally {
            _calls += buildJsonObject {
                put("step", step)
                put("model", model.name)
                put("startedAt", started)
                put("latencyMs", now() - started)
                put("messages", messages.size)
                change?.let { put("change", it) }
                call.status?.let { put("status", it) }
                putJsonArray("requests") {
                    synchronized(call.requests) { call.requests.toList() }.forEach { r ->
                        add(buildJsonObject { put("protocol", r.protocol.name); put("provider", r.provider); put("payload", r.payload) })
                    }
                }
                reply?.let { r ->
                    put("stop", r.stop.name)
                    put("text", r.parts.filterIsInstance<Part.Text>().joinToString("") { it.text })
                    putJsonArray("toolCalls") {
                        r.parts.filterIsInstance<Part.ToolCall>().forEach { c ->
                            add(buildJsonObject {
                                put("name", c.name)
                                verbOf(c.name)?.let { put("verb", it.toString()) }
                                put("args", c.argsJson)
                            })
                        }
                    }
                    r.usage?.let { u ->
                        put("inputTokens", u.inputTokens)
                        put("outputTokens", u.outputTokens)
                        put("cachedInputTokens", u.cachedInputTokens)
                    }
                }
                error?.let { e ->
                    put("error", if (e is CancellationException) "cancelled" else e::class.simpleName ?: "error")
                    e.message?.let { put("errorMessage", it) }
                }
            }
        }
    }
}
