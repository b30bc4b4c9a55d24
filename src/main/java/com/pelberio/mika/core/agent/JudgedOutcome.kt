package com.pelberio.mika.core.agent

import com.pelberio.mika.core.record.RunEvent

/** The verdict on a run's outcome, by the user or a judge. */
data class JudgedOutcome(val outcome: RunOutcome, val note: String? = null) {
    fun event(atMs: Long): RunEvent = RunEvent.OutcomeJudged(atMs, outcome.wire)
}
