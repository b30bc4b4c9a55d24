package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject

/** A call that named its target by description, worked out before it runs. */
sealed class Described {
    data class Failed(val result: ToolExecution) : Described()
    /** The call with its target as concrete [args]; [note] goes into the result. */
    data class Resolved(val args: JsonObject, val note: JsonObject?) : Described()
}
