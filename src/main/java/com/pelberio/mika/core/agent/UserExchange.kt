package com.pelberio.mika.core.agent

import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunInput
import com.pelberio.mika.core.tool.HandBackOutcome
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The loop's exchange with the user: a confirmation, a question or a takeover shows its waiting
 * state and waits for the user's reply in the run's inbox; the reply becomes the tool's result.
 */
class UserExchange(
    private val emit: (RunEvent) -> Unit,
    private val show: (TaskState) -> Unit,
    private val clock: () -> Long,
    /** Holds the irreversible action to what the user approves here. */
    private val gate: ConfirmationGate? = null,
) {
    /** The inbox of the current run. */
    var inbox: RunInbox? = null

    private suspend fun reply(): RunInput = checkNotNull(inbox) { "no inbox" }.receive()

    suspend fun confirm(outcome: Outcome.Confirm, step: Int, running: TaskState.Running): ToolExecution {
        gate?.offer(outcome.request)
        show(TaskState.WaitingConfirmation(outcome.request))
        emit(RunEvent.State(clock(), "confirmation_asked", "step $step"))
        val answer = reply()
        show(running)
        if (answer !is RunInput.Confirm) gate?.answer(false)
        return when (answer) {
            is RunInput.Confirm -> {
                gate?.answer(answer.approved)
                emit(RunEvent.State(clock(), "confirmation", if (answer.approved) "approved" else "declined"))
                ToolExecution(buildJsonObject {
                    put("ok", answer.approved)
                    if (answer.approved) {
                        put("confirmed", true)
                        put("message", "The user confirmed. Do the action now.")
                    } else {
                        put("error", "user_declined")
                        put("message", "The user declined. Do not do this action.")
                    }
                })
            }
            // Words instead of a yes or no: the model reads them as the user's answer.
            is RunInput.Answer -> ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "not_confirmed")
                put("userSaid", answer.text)
            })
            else -> notAnswered()
        }
    }

    suspend fun input(outcome: Outcome.Input, running: TaskState.Running): ToolExecution {
        show(TaskState.WaitingInput(outcome.prompt, outcome.options))
        val answer = reply()
        show(running)
        return when (answer) {
            is RunInput.Answer -> ToolExecution(buildJsonObject {
                put("ok", true)
                put("answer", answer.text)
            })
            else -> notAnswered()
        }
    }

    /** Null when the user never came back. */
    suspend fun takeover(outcome: Outcome.Takeover, running: TaskState.Running): ToolExecution? {
        show(TaskState.WaitingTakeover(outcome.reason, packageName = outcome.app, item = outcome.item, amount = outcome.amount, address = outcome.address))
        emit(RunEvent.State(clock(), "takeover", outcome.reason))
        val answer = reply()
        show(running)
        val back = (answer as? RunInput.HandBack)?.result ?: return notAnswered()
        return when (back.outcome) {
            HandBackOutcome.complete -> ToolExecution(buildJsonObject {
                put("ok", true)
                put("handedBack", true)
                if (back.finishedMyself) put("finishedByUser", true)
            }, changed = true)
            HandBackOutcome.skipped -> ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "user_skipped")
            })
            HandBackOutcome.timeout -> null
        }
    }

    private fun notAnswered() = ToolExecution(buildJsonObject {
        put("ok", false)
        put("error", "no_answer")
    })
}
