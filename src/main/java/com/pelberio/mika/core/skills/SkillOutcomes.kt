package com.pelberio.mika.core.skills

import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.LearnGate
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState

/**
 * What a run says about the skills it followed. A verified success counts for the skill and makes
 * a trial skill active; a failure of the run's own doing counts against it, and [FAILURES_TO_SUSPEND]
 * failures in a row suspend it. Runs stopped by the environment, the model or the user say nothing.
 */
object SkillOutcomes {
    const val FAILURES_TO_SUSPEND = 2
    private const val RECENT = 10

    fun resultOf(end: TaskState, outcome: RunOutcome): SkillResult? = when (end) {
        is TaskState.Succeeded -> when {
            !LearnGate.done(end, outcome) -> SkillResult.failed
            end.verified -> SkillResult.verified
            else -> SkillResult.unreviewed
        }
        is TaskState.Failed -> when (end.kind) {
            FailKind.GaveUp, FailKind.StepLimit, FailKind.Guard -> SkillResult.failed
            else -> null
        }
        else -> null
    }

    /** [s] after a run with [result]; [followed] says the run followed the skill rather than only reading it. */
    fun record(s: PersonalSkill, result: SkillResult, followed: Boolean, now: Long = System.currentTimeMillis()): PersonalSkill {
        if (!followed || result == SkillResult.unreviewed) return s.copy(recent = (s.recent + result).takeLast(RECENT))
        val recent = (s.recent + result).takeLast(RECENT)
        return when (result) {
            SkillResult.verified -> s.copy(
                successes = s.successes + 1,
                status = if (s.status == SkillStatus.trial) SkillStatus.active else s.status,
                updatedAt = now,
                recent = recent,
            )
            else -> {
                val streak = recent.takeLastWhile { it == SkillResult.failed }.size
                s.copy(
                    failures = s.failures + 1,
                    status = if (streak >= FAILURES_TO_SUSPEND) SkillStatus.suspended else s.status,
                    updatedAt = now,
                    recent = recent,
                )
            }
        }
    }
}
