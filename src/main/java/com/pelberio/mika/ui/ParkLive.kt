package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.TaskState

import kotlinx.coroutines.flow.StateFlow

/** Keeps the parked exchange [id] in step with its task state [flow]. */
internal class ParkLive(
    private val flow: StateFlow<TaskState>,
    private val model: ChatViewModel,
    private val id: String,
) {
    suspend operator fun invoke() {
        // StateFlow collection never completes, so only cancelling the caller's job ends this
        // call.
        flow.collect(ParkLiveCollector(model, id))
    }
}
