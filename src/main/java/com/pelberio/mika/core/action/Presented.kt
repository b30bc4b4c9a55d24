package com.pelberio.mika.core.action

import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject

/** A result as shown to the model: the execution and the content it was given. */
data class Presented(val exec: ToolExecution, val content: JsonObject)
