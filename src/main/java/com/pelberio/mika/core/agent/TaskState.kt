package com.pelberio.mika.core.agent

import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.record.RunEvent

/**
 * The state of one task run. The Java side matches the nested classes by name
 * (`TaskState$WaitingTakeover`, `$WaitingConfirmation`, `$Running`, `$Held`), so they keep these names.
 */
sealed class TaskState {
    /** A state a run never leaves. */
    sealed interface Terminal

    data object Idle : TaskState()

    data class Running(
        val step: Int,
        val note: String = "",
        val progress: RunProgress? = null,
        /** What the model said it is doing, in the user's words. */
        val narration: String? = null,
        /** Why the step takes long, when it does (waiting for the model, retrying). */
        val reason: String? = null,
        /** The tool the step is calling, once the model chose it. */
        val tool: String? = null,
        /** The activity the step is about to do, as the timeline will show it. */
        val preview: RunEvent.Activity? = null,
    ) : TaskState()

    /** Paused by a gate (user pause, a lock screen, a queue). */
    data class Held(val reason: GateReason) : TaskState()

    data class WaitingInput(
        val prompt: String,
        val options: List<String> = emptyList(),
    ) : TaskState()

    data class WaitingConfirmation(val request: ConfirmationRequest) : TaskState()

    /** The user must act on the screen themselves, then hand back. */
    data class WaitingTakeover(
        val reason: String,
        val message: String? = null,
        val packageName: String? = null,
        /** What a payment the user makes is for, its amount and where it goes, when it is one. */
        val item: String? = null,
        val amount: String? = null,
        val address: String? = null,
    ) : TaskState()

    data class Succeeded(
        val answer: String,
        val note: String? = null,
        val unconfirmed: List<String> = emptyList(),
        val verified: Boolean = true,
        val reviewed: Boolean = true,
        /** Where the answer came from (pages, files), when the run names them. */
        val sources: List<String> = emptyList(),
    ) : TaskState(), Terminal {
        /** The answer could not be checked, or parts of it are unconfirmed. */
        val doubtful: Boolean get() = !verified || !reviewed || unconfirmed.isNotEmpty()
    }

    data class Failed(val reason: String, val kind: FailKind = FailKind.Environment) : TaskState(), Terminal

    data object Cancelled : TaskState(), Terminal

    /** Whether the run is still going: neither idle nor ended. */
    val active: Boolean get() = this !is Terminal && this != Idle
}
