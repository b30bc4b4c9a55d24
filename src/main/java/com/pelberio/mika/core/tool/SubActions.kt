package com.pelberio.mika.core.tool

import com.pelberio.mika.core.action.ActionOutcome
import com.pelberio.mika.core.model.Part

/** Lets a composite tool (a script) run further tool calls through the full action lifecycle. */
interface SubActions {
    suspend fun run(call: Part.ToolCall): ActionOutcome
}
