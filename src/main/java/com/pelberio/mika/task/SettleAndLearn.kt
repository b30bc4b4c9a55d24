package com.pelberio.mika.task

import android.content.Context
import android.util.Log
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.TaskState
import kotlin.jvm.internal.Ref

/**
 * Judges the run's outcome before learning from it. Learning always ends with
 * [TaskRun.finishLearning], whatever fails on the way.
 */
internal suspend fun settleAndLearn(
    run: TaskRun,
    end: TaskState,
    store: ConversationStore,
    delivered: Ref.BooleanRef,
    app: Context,
) {
    try {
        // If judging fails, judged is null, so no downgrade happens and learning gets a null
        // outcome.
        val judged = runCatching { run.settleOutcome(end, store) }
            .onFailure { Log.w("MikaTask", "outcome judging failed", it) }
            .getOrNull()

        // A delivered success that judging finds partial or not possible is reported
        // to the trigger window as a failure.
        if (
            delivered.element &&
            (judged?.outcome == RunOutcome.Partial || judged?.outcome == RunOutcome.NotPossible) &&
            end is TaskState.Succeeded
        ) run.triggerWindowKey?.let { key ->
            runCatching {
                // A blank reason from judging falls back to the end state's own description.
                val detail = judged?.note?.takeIf { it.isNotBlank() } ?: TaskService.describe(end).second
                TriggerRuntime.actionFailed(app, key, detail)
            }.onFailure { Log.w("MikaTask", "could not downgrade trigger result", it) }
        }
        // Learning failures are only logged and do not stop the downgrade already made.
        if (run.canLearn) runCatching { run.learnAfter(end, judged?.outcome, store) }
            .onFailure { Log.w("MikaTask", "learning after run failed", it) }
    } finally {
        // This runs even when learning is skipped or an earlier step throws.
        run.finishLearning()
    }
}
