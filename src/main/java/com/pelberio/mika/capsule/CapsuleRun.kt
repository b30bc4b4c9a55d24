package com.pelberio.mika.capsule

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.ui.Exchange

/**
 * One run as the capsule sees it: its state, takeover stage and the exchange reduced from its
 * activities. [ahead]/[behind] are its place in the takeover queue, -1/0 when it is not queued.
 */
data class CapsuleRun(
    val key: String,
    val conversationId: String,
    val state: TaskState,
    val stage: Takeover.Stage,
    val goal: String,
    val exchange: Exchange?,
    val runId: String? = null,
    val hasScreen: Boolean = false,
    val steers: List<SteerNote> = emptyList(),
    val ahead: Int = -1,
    val behind: Int = 0,
) {
    /** Waits on the user: an answer, an approval, a takeover, or the user has the screen. */
    val needsUser: Boolean
        get() = stage != Takeover.Stage.None || state is TaskState.WaitingInput ||
            state is TaskState.WaitingConfirmation || state is TaskState.WaitingTakeover

    val kind: CapsuleKind
        get() = when {
            stage == Takeover.Stage.HandedOver -> CapsuleKind.HandedOver
            needsUser -> CapsuleKind.Waiting
            state is TaskState.Succeeded || state == TaskState.Cancelled -> CapsuleKind.Done
            state is TaskState.Failed -> CapsuleKind.Failed
            else -> CapsuleKind.Working
        }
}
