package com.pelberio.mika.core.knowledge

import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolIndex

/** A finished run as the app-knowledge drafter reads it. */
data class AppRunInput(
    val runId: String,
    val goal: String,
    val end: TaskState,
    val outcome: RunOutcome,
    val events: List<RunEvent>,
    val tools: ToolIndex,
)
