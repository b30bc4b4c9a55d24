/*
 * Collects the task-state flow that ParkLive hands it and mirrors each state into model.parked
 * under one id.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.TaskState

import kotlinx.coroutines.flow.FlowCollector

/** Applies each task state to the parked exchange [id]; drops the park once the task ends. */
internal class ParkLiveCollector(
    private val model: ChatViewModel,
    private val id: String,
) : FlowCollector<TaskState> {
    override suspend fun emit(value: TaskState) {
        if (!ChatViewModel.active(value)) {
            // An inactive state other than Idle drops the park and cancels its job; Idle leaves
            // both in place.
            if (value != TaskState.Idle) {
                model.parked.remove(id)
                model.parkedJobs.remove(id)?.cancel()
            }
            return
        }
        // Once the park is gone, active states are ignored rather than recreating it.
        val cur = model.parked[id] ?: return
        // Keeps screenSeen and pipClosed as they were; only the exchange is reduced.
        model.parked[id] =
            ChatViewModel.Parked(
                ChatViewModel.reduce(cur.exchange, value, model.appLabel, ParkLiveLabel(model.toolLabels)),
                cur.screenSeen,
                cur.pipClosed,
            )
    }
}
