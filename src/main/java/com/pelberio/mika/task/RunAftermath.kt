package com.pelberio.mika.task

import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.knowledge.KnowledgeStore
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.tool.ToolIndex

/**
 * What a finished run hands over: the goal, how it ended, the dialogue and what it touched,
 * while the recorded steps, [events], are fetched later on demand.
 */
data class RunAftermath(
    /** The conversation that ran. */
    val conversationId: String,
    /** The run's id, if any. */
    val runId: String?,
    /** The goal the user asked for. */
    val goal: String,
    /** The run's final [TaskState]. */
    val end: TaskState,
    /** The conversation's utterances. */
    val utterances: List<String>,
    /** What this run remembered. */
    val saved: List<Change>,
    /** Memory items this run used. */
    val usedMemory: List<String>,
    /** The names of the tools this run dispatched. */
    val toolNames: Set<String>,
    /** The tool index. */
    val tools: ToolIndex,
    /** Fetches the run's recorded events. */
    val events: suspend () -> List<RunEvent>,
    /** What started the run. */
    val origin: RunOrigin = RunOrigin.Ui,
    /** Whether the Phone agent owned this run. */
    val ownedPhoneRun: Boolean = false,
    /** The knowledge store, if any. */
    val knowledge: KnowledgeStore? = null,
    /** How the run ended. */
    val outcome: RunOutcome = RunOutcome.Unknown,
)
