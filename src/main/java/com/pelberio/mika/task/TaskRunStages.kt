package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover
import kotlinx.coroutines.flow.combine

/**
 * The run's notifications follow the takeover stage; a change of the takeover
 * problem refreshes them as well.
 */
suspend fun TaskRun.collectStages(handover: Takeover) {
    // combine emits only after both flows have a value; problem values are dropped and only
    // retrigger.
    handover.stage
        .combine(handover.problem) { s, _ -> s }
        .collect {
            _takeoverStage.value = it
            service.refreshNotifications(this)
        }
}
