package com.pelberio.mika.task

import kotlinx.coroutines.flow.FlowCollector

/** Tells the task gate the task moved away and republishes the state, unless a takeover is active. */
private class AwayCollector(private val run: TaskRun) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (run.handoverRef?.handedOver == true) return  // takeover holds the phone
        // A null gate skips the notice, but the state is still republished.
        run.gate?.onTaskMovedAway()
        run.publish(run._state.value)
    }
}
