package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Writes a run's actions to its record: results, activities, saved frames and confirmations. It
 * also keeps the run's ledger of state changes, by the mark the dispatcher gave before each call.
 */
class ActionRecorder(
    private val sink: RunSink,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Told the user's answer whenever a request_confirmation result is recorded. */
    internal var onConfirmation: ((Boolean) -> Unit)? = null

    private var shots = 0
    private val ledger = ArrayList<String?>()

    fun now(): Long = clock()

    /** Reserves the next frame number. */
    @Synchronized
    fun nextShot(): Int = ++shots

    /** Saves a frame under a new number and returns the number. */
    fun saveFrame(png: ByteArray): Int = nextShot().also { sink.media(it, png) }

    /** A call changed the device's state while at [mark]. */
    @Synchronized
    fun noteChange(mark: String?) {
        ledger += mark
    }

    /** The marks of the state changes so far, in order. */
    @Synchronized
    fun changes(): List<String?> = ledger.toList()

    fun event(e: RunEvent) = sink.event(e)

    fun confirmation(hit: Irreversible, decision: String) =
        event(RunEvent.Confirmation(now(), decision, hit.request.action, hit.request.app))

    fun result(
        step: Int,
        name: String,
        verb: Verb?,
        content: JsonObject,
        record: JsonObject,
        changed: Boolean?,
        shot: Int?,
        elapsedMs: Long,
        source: String,
        callId: String,
        waitMs: Long = 0L,
    ) {
        event(
            RunEvent.ToolResult(
                now(), step, name, verb?.name, RunEvent.clip(Redactor.text(content.toString())),
                RunEvent.clip(Redactor.text(record.toString())), changed, shot, elapsedMs, source, callId, waitMs,
            ),
        )
        if (verb == Verb.RequestConfirmation) onConfirmation?.invoke(content["confirmed"] == JsonPrimitive(true))
    }
}
