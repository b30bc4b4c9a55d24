/*
 * Converts a task's terminal state to a JSON object tagged by "type" and back, and does the same
 * for a list of remote steering messages. Encoding writes optional fields only when they hold
 * something, and decoding supplies defaults for them. Decoding does not throw: malformed input
 * becomes a fixed failure state or is dropped. Failure kinds are stored as lowercase wire strings,
 * and decoding also accepts the enum names.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteSteer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * JSON encodings for the terminal state of a remote task and for its steering messages.
 */
internal object RemoteTaskRecord {

    private val json = Json { ignoreUnknownKeys = true }

    private fun wire(kind: FailKind): String = when (kind) {
        FailKind.GaveUp -> "gave_up"
        FailKind.Model -> "model"
        FailKind.Guard -> "guard"
        FailKind.StepLimit -> "step_limit"
        FailKind.Environment -> "environment"
        FailKind.Interrupted -> "interrupted"
    }

    /**
     * Tries the wire string first, then the enum name, so both "step_limit" and "StepLimit" give
     * StepLimit. Null or an unknown value such as "timeout" falls back to Environment.
     */
    private fun kind(raw: String?): FailKind =
        FailKind.entries.firstOrNull { wire(it) == raw }
            ?: FailKind.entries.firstOrNull { it.name == raw }
            ?: FailKind.Environment

    /**
     * Note is written only when non-null and unconfirmed only when non-empty. Decode reads an
     * absent array as an empty list, so the state survives a round trip.
     */
    fun encode(state: TaskState.Terminal): String = buildJsonObject {
        when (state) {
            is TaskState.Succeeded -> {
                put("type", "done")
                put("answer", state.answer)
                put("verified", state.verified)
                state.note?.let { put("note", it) }
                if (state.unconfirmed.isNotEmpty()) {
                    putJsonArray("unconfirmed") { state.unconfirmed.forEach { add(it) } }
                }
                put("reviewed", state.reviewed)
            }
            is TaskState.Failed -> {
                put("type", "failed")
                put("reason", state.reason)
                put("kind", wire(state.kind))
            }
            // Cancelled carries no data, so only the tag is written.
            TaskState.Cancelled -> put("type", "cancelled")
        }
    }.toString()

    /**
     * Missing verified/reviewed flags default to true; anything that cannot be read becomes
     * [UNREADABLE].
     */
    fun decode(text: String): TaskState.Terminal = runCatching {
        // If the top level is not an object, the cast throws and runCatching turns that into
        // UNREADABLE.
        val obj = json.parseToJsonElement(text) as JsonObject
        // A failed record with no reason decodes with an empty reason. A done record without a
        // string answer exits decode with UNREADABLE through a non-local return out of the inline
        // runCatching block. Unconfirmed entries that are not primitives are skipped.
        when (obj.str("type")) {
            "cancelled" -> TaskState.Cancelled
            "failed" -> TaskState.Failed(
                reason = obj.str("reason").orEmpty(),
                kind = kind(obj.str("kind")),
            )
            "done" -> TaskState.Succeeded(
                answer = obj.str("answer") ?: return UNREADABLE,
                verified = obj.bool("verified") ?: true,
                note = obj.str("note"),
                unconfirmed = (obj["unconfirmed"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    ?: emptyList(),
                reviewed = obj.bool("reviewed") ?: true,
            )
            else -> UNREADABLE
        }
    }.getOrElse { UNREADABLE }

    /**
     * This is an ordinary Failed value with kind Environment, so callers handle it like any other
     * environment failure.
     */
    val UNREADABLE: TaskState.Terminal = TaskState.Failed(
        "The saved result of this task could not be read.",
        FailKind.Environment,
    )

    fun encodeSteers(steers: List<RemoteSteer>): String = buildJsonArray {
        steers.forEach { steer ->
            addJsonObject {
                put("messageId", steer.messageId)
                put("state", steer.state)
            }
        }
    }.toString()

    /**
     * Malformed entries are dropped one by one. A parse failure or a top level that is not an
     * array yields an empty list.
     */
    fun decodeSteers(text: String): List<RemoteSteer> = runCatching {
        (json.parseToJsonElement(text) as JsonArray).mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val messageId = obj.str("messageId") ?: return@mapNotNull null
            val state = obj.str("state") ?: return@mapNotNull null
            RemoteSteer(messageId, state)
        }
    }.getOrElse { emptyList() }

    /**
     * Only string primitives count, so a number or JSON null under the key gives null.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * A value that is not a boolean gives null, and decode turns that into true.
     */
    private fun JsonObject.bool(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.booleanOrNull
}
