package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.uistate.ScreenSnapshot
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What became of one tool call. [content] is what the model is shown. */
sealed class ActionOutcome {
    abstract val content: JsonObject

    /** The tool ran. [before]/[after] are guard verdicts; [seen] is the screen peeked after a routed write. */
    data class Ran(
        val exec: ToolExecution,
        val before: List<GuardVerdict>,
        val after: List<GuardVerdict>,
        override val content: JsonObject,
        val elapsedMs: Long,
        val shot: Int?,
        val frameImage: ByteArray?,
        val seen: ScreenSnapshot?,
    ) : ActionOutcome()

    /** The call was refused before it ran, for [code]. */
    data class Refused(
        val code: String,
        override val content: JsonObject,
        val before: List<GuardVerdict>,
        val hit: Irreversible? = null,
    ) : ActionOutcome()

    /** The user cancelled while the call waited on them. */
    data class Cancelled(val before: List<GuardVerdict>) : ActionOutcome() {
        override val content: JsonObject get() = buildJsonObject { put("ok", false); put("error", "cancelled") }
    }
}
