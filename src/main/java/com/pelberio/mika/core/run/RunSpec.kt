package com.pelberio.mika.core.run

import com.pelberio.mika.core.agent.Turn

/**
 * What one run is asked to do. [allowedTools] names the capabilities it may use (null: all);
 * [parent] is the run that spawned a child run.
 */
data class RunSpec(
    val id: RunId,
    val goal: String,
    val threadId: String? = null,
    val provenance: RunProvenance = RunProvenance(),
    val allowedTools: Set<String>? = null,
    val unattendedAllowed: Boolean = false,
    val parent: RunId? = null,
    val maxSteps: Int? = null,
    val readOnly: Boolean = false,
    /** The conversation's earlier turns. */
    val priorTurns: List<Turn> = emptyList(),
)
