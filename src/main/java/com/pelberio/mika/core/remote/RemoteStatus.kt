/*
 * Converts a task's in-memory TaskState into one of nine wire status strings and builds the JSON
 * object a remote client receives for a RemoteTask. describe calls of to get the status and writes
 * the identity fields that every payload carries. It then adds only the fields that belong to the
 * current state, followed by the answerable flag and any steer outcomes. finished returns true for
 * exactly the three terminal statuses.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Maps an in-memory [TaskState] to the on-wire [RemoteTask] status vocabulary
 * and renders the state-appropriate JSON payload.
 */
object RemoteStatus {
    /**
     * These are the wire status values; of returns only these nine, and several TaskState variants
     * map to the same one.
     */
    const val STARTING = "starting"
    const val RUNNING = "running"
    const val PAUSED = "paused"
    const val QUEUED = "queued"
    const val WAITING_FOR_ANSWER = "waiting_for_answer"
    const val WAITING_ON_PHONE = "waiting_on_phone"
    const val DONE = "done"
    const val FAILED = "failed"
    const val CANCELLED = "cancelled"

    const val ON_PHONE_NOTE =
        "This step needs the user on the phone and cannot be answered remotely. " +
        "Mika has shown its usual notification there; keep waiting or cancel the task."

    /**
     * A null state is treated like Idle and reported as starting.
     */
    fun of(state: TaskState?): String = when (state) {
        null, TaskState.Idle -> STARTING
        is TaskState.Running -> RUNNING
        is TaskState.Held -> when {
            // needsYou is checked before queued, so a hold with both flags reports
            // waiting_on_phone; only a hold with neither flag reports paused.
            state.reason.needsYou -> WAITING_ON_PHONE
            state.reason.queued -> QUEUED
            else -> PAUSED
        }
        is TaskState.WaitingInput -> WAITING_FOR_ANSWER
        // WaitingTakeover is collapsed to the phone tier on the wire; the
        // reason/message are still included in the payload.
        is TaskState.WaitingConfirmation, is TaskState.WaitingTakeover -> WAITING_ON_PHONE
        is TaskState.Succeeded -> DONE
        is TaskState.Failed -> FAILED
        TaskState.Cancelled -> CANCELLED
    }

    /**
     * Returns true only for done, failed and cancelled; any other string, including one outside
     * this vocabulary, returns false.
     */
    fun finished(status: String): Boolean =
        status == DONE || status == FAILED || status == CANCELLED

    /** Full JSON payload for one task. Fields that do not apply to the
     *  current status are omitted. */
    fun describe(t: RemoteTask): JsonObject {
        val state = t.state
        val status = of(state)
        // The five identity fields are written for every status, and the when below appends only
        // the fields for the current state.
        return buildJsonObject {
            put("task_id", t.id)
            put("status", status)
            put("conversation", t.conversation)
            put("goal", t.goal)
            put("started_at_ms", t.createdAtMs)

            when (state) {
                // These states add nothing beyond the common fields and the answerable flag.
                null, TaskState.Idle, TaskState.Cancelled -> {}
                is TaskState.Running -> {
                    put("step", state.step)
                    // The first non-null value among narration, reason and note is used. For
                    // example, if narration is null and reason is "", text becomes "" and progress
                    // is omitted; it does not fall through to note.
                    val text = state.narration ?: state.reason ?: state.note
                    if (!text.isNullOrBlank()) put("progress", text)
                }
                is TaskState.Held -> {
                    // waiting_for carries the hold's code for every hold, while the phone note is
                    // added only when needsYou is set.
                    put("waiting_for", state.reason.code)
                    if (!state.reason.why.isNullOrBlank()) {
                        put("progress", state.reason.why)
                    }
                    if (state.reason.needsYou) {
                        put(
                            "note",
                            "This step needs the user on the phone and cannot be answered remotely. " +
                                "xingling has shown its usual notification there; keep waiting or cancel the task.",
                        )
                    }
                }
                is TaskState.WaitingInput -> {
                    put("question", state.prompt)
                    val opts = state.options
                    // options is omitted when it is null or empty, so a question with no choices
                    // has no options key.
                    if (opts != null && opts.isNotEmpty()) {
                        putJsonArray("options") { opts.forEach { add(it) } }
                    }
                    put(
                        "note",
                        "xingling is asking a question. Answer this question remotely " +
                            "or on the phone.",
                    )
                }
                is TaskState.WaitingConfirmation -> {
                    put("waiting_for", "confirmation")
                    put("app", state.request.app)
                    put(
                        "note",
                        "This step needs the user on the phone and cannot be answered remotely. " +
                            "xingling has shown its usual notification there; keep waiting or cancel the task.",
                    )
                }
                is TaskState.WaitingTakeover -> {
                    put("waiting_for", "hand_to_user")
                    put("reason", state.reason)
                    put("message", state.message)
                    put(
                        "note",
                        "This step needs the user on the phone and cannot be answered remotely. " +
                            "xingling has shown its usual notification there; keep waiting or cancel the task.",
                    )
                }
                is TaskState.Succeeded -> {
                    put("answer", state.answer)
                    // `verified` is only reported once the run was actually
                    // reviewed.
                    if (state.reviewed) put("verified", state.verified)
                    // verification_note is written whenever note is non-null, whether or not the
                    // run was reviewed; unconfirmed is omitted when empty.
                    state.note?.let { put("verification_note", it) }
                    if (state.unconfirmed.isNotEmpty()) {
                        putJsonArray("unconfirmed") { state.unconfirmed.forEach { add(it) } }
                    }
                }
                is TaskState.Failed -> {
                    put("reason", state.reason)
                    // The enum constant name is lowercased using Kotlin's locale-independent
                    // lowercase(), so a constant named TIMEOUT would appear as timeout.
                    put("failure_kind", state.kind.name.lowercase())
                }
            }

            // Whether a remote answer is accepted right now (only an open
            // question takes one).
            put("answerable", state is TaskState.WaitingInput)

            // Outcome of each mid-task steering note; omitted when none were sent.
            if (t.steers.isNotEmpty()) {
                // Each steer becomes an object holding only message_id and state, in the list's
                // order.
                putJsonArray("steers") {
                    t.steers.forEach {
                        add(
                            buildJsonObject {
                                put("message_id", it.messageId)
                                put("state", it.state)
                            },
                        )
                    }
                }
            }
        }
    }
}
