package com.pelberio.mika.core.agent

/** Whether a run counts as done for learning from it: it succeeded and was not judged partial or impossible. */
object LearnGate {
    fun done(end: TaskState, outcome: RunOutcome): Boolean =
        end is TaskState.Succeeded && outcome != RunOutcome.Partial && outcome != RunOutcome.NotPossible
}
