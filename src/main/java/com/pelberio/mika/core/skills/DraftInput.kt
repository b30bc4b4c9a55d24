package com.pelberio.mika.core.skills

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolIndex

/** A finished run as the skill drafter reads it. */
data class DraftInput(
    val runId: String,
    val goal: String,
    val answer: String,
    val sources: List<String>,
    val events: List<RunEvent>,
    val toolNames: Set<String>,
    val tools: ToolIndex,
)
