package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.Conversation
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.TaskGate
import java.util.Locale

class ChatViewModel(
    /** Resolve a raw package to its human app name (e.g. com.taobao → 淘宝). */
    val appLabel: (String) -> String,
) {
    /** The running-app screen was seen for the current task. */
    private var screenSeen = false
    /** The floating overview was closed for the current task. */
    private var pipClosed = false

    companion object {
        /** Fold a task state into the exchange it belongs to. */
        private fun state(
            ex: Exchange,
            s: TaskState,
            appLabel: (String) -> String,
        ): Exchange = when (s) {
            // Idle leaves the exchange untouched, including any pending text and activity.
            TaskState.Idle -> ex
            is TaskState.Running -> {
                // Progress text takes precedence over narration in the pending line.
                val text = s.progress?.let { StatusCopy.progress(it) }
                // Narration is preferred over reason, and a blank value counts as absent, so it
                // neither becomes a note nor clears the waiting flag.
                val said = (s.narration ?: s.reason)?.takeIf { it.isNotBlank() }
                // Waiting only when there is nothing to show: no progress text, no tool and no
                // non-blank narration or reason.
                val waiting = text == null && s.tool == null && said == null
                ex.copy(
                    status = ExchangeStatus.Working,
                    pendingActivity = s.preview,
                    pendingWaiting = waiting,
                    pendingText = when {
                        waiting -> ""
                        else -> text ?: said.orEmpty()
                    },
                    // keep this step's latest narration as its note (most recent wins)
                    notes = if (s.step > 0 && said != null) ex.notes + (s.step to said) else ex.notes,
                )
            }
            is TaskState.Held -> ex.copy(
                status = when {
                    // LOCKED is checked before the queued flag, so a locked gate always shows as
                    // waiting for unlock.
                    s.reason == TaskGate.LOCKED -> ExchangeStatus.WaitingUnlock
                    // queued is waiting in line, not paused
                    s.reason.queued -> ExchangeStatus.Queued(s.reason.why)
                    else -> ExchangeStatus.Paused(s.reason.why, s.reason.resumable)
                },
                pendingWaiting = false,
                pendingActivity = null,
            )
            is TaskState.WaitingTakeover -> ex.copy(
                status = ExchangeStatus.NeedsTakeover(
                    s.reason, s.message,
                    s.item, s.amount, s.address,
                ),
                pendingWaiting = false,
                pendingActivity = null,
            )
            is TaskState.WaitingInput -> ex.copy(
                status = ExchangeStatus.NeedsInput(s.prompt, s.options),
                pendingWaiting = false,
                pendingActivity = null,
            )
            // title and detail come from the structured request; the key matches
            // the confirmation notification's
            is TaskState.WaitingConfirmation -> ex.copy(
                status = ExchangeStatus.NeedsConfirmation(
                    ConfirmationCopy.title(s.request),
                    ConfirmationCopy.detail(s.request, appLabel(s.request.app)),
                    ConfirmationNotifier.requestKey(s),
                ),
                pendingWaiting = false,
                pendingActivity = null,
            )
            is TaskState.Succeeded -> ex.copy(
                status = ExchangeStatus.Done(
                    s.answer.trim(), null, verified = s.verified, note = s.note,
                    unconfirmed = s.unconfirmed, reviewed = s.reviewed,
                ),
                // live activity ends once the task settles
                pendingWaiting = false, pendingActivity = null, pendingText = "",
            )
            is TaskState.Failed -> ex.copy(
                status = ExchangeStatus.Failed(s.reason),
                pendingWaiting = false, pendingActivity = null, pendingText = "",
            )
            // A live cancellation carries no summary; only a replayed turn gets one from the
            // conversation.
            TaskState.Cancelled -> ex.copy(
                status = ExchangeStatus.Cancelled(),
                pendingWaiting = false, pendingActivity = null, pendingText = "",
            )
        }

        /**
         * Step rows for one exchange. The WHERE part resolves a package to the
         * app's human name via [appLabel]; each step's note shows once, on the
         * first action row of that step.
         */
        internal fun rows(
            ex: Exchange,
            toolLabel: (String) -> String,
            appLabel: (String) -> String,
        ): MutableList<StepRow> {
            val rows = mutableListOf<StepRow>()
            val spoken = mutableSetOf<Int>()       // a step speaks once
            ex.activities.forEach { a ->
                val where = a.target?.let { where(it, appLabel) }
                // Observe rows never carry a note and never mark their step as spoken, so the
                // step's note still lands on its first action row.
                if (a.kind == "observe") {
                    // read-only views must name where; without a target only failures show
                    if (where == null && !a.failed) return@forEach
                    val label = if (where != null)
                        a.title?.takeIf(String::isNotBlank)
                            ?.let { tr(R.string.step_viewed_part, where, it) }
                            ?: tr(R.string.step_viewed, where)
                    else toolLabel(a.label)
                    val failed = if (a.failed) tr(R.string.step_failed) else ""
                    // collapse consecutive identical observe rows
                    if (rows.lastOrNull()?.title != label || rows.lastOrNull()?.subtitle != failed)
                        rows += StepRow(a.step, label, failed, StepState.Ok)
                    return@forEach
                }
                // each step speaks once, on the row that anchors it (the first action)
                val say = if (spoken.add(a.step)) ex.notes[a.step].orEmpty() else ""
                // A null place is dropped by listOfNotNull, so a row without a target has no
                // trailing separator.
                val title = listOfNotNull(toolLabel(a.label), where).joinToString(" · ")
                val sub = if (a.failed) tr(R.string.step_failed) else ""
                rows += StepRow(a.step, title, sub, StepState.Ok, say)
            }
            // the last step is live while the loop is alive, settles when it ends
            if (rows.isEmpty()) return rows
            val tail = when (ex.status) {
                ExchangeStatus.Working -> StepState.Run
                is ExchangeStatus.Done -> StepState.Ok
                is ExchangeStatus.Failed, is ExchangeStatus.Cancelled -> StepState.Dim
                else -> StepState.Wait
            }
            // Only the last row reflects the exchange status; earlier rows stay Ok. Held and
            // waiting statuses fall through to Wait.
            rows[rows.lastIndex] = rows.last().copy(state = tail)
            return rows
        }

        /** Raw target → place name: a "网站 " prefix is stripped, package-shaped
         *  targets resolve to the app's human name, others stay as-is. */
        private fun where(target: String, appLabel: (String) -> String): String? =
            target.takeIf { it.isNotBlank() }?.let {
                // The prefix check runs before the package match, so a prefixed target never goes
                // to appLabel.
                when {
                    it.startsWith("网站 ") -> it.removePrefix("网站 ")
                    PACKAGE_NAME_RE.matches(it) -> appLabel(it)
                    else -> it
                }
            }

        /** Rebuild an Exchange from a persisted finished turn. */
        private fun fromTurn(t: Turn): Exchange {
            // Activities are empty, so rows() gives no step rows for a replayed turn. Steer
            // replies are matched by index, and a missing or empty reply becomes null.
            return Exchange(
                t.userText,
                emptyList(),
                when (t.status) {
                    "succeeded" -> t.outcome.answerParts().let { (a, e) -> ExchangeStatus.Done(a, e) }
                    // the real stop cause, as summarized by the conversation
                    "cancelled" -> ExchangeStatus.Cancelled(Conversation.stopSummary(t))
                    // an unverified turn replays as done but not verified
                    "unverified" -> t.outcome.answerParts().let { (a, e) -> ExchangeStatus.Done(a, e, verified = false, note = t.note, unconfirmed = t.unconfirmed) }
                    else -> ExchangeStatus.Failed(t.outcome)
                },
                false,
                t.runId,
                // the turn's own artifacts
                memoryNotes = t.memoryNotes,
                skillNotes = t.skillNotes,
                usedSkills = t.usedMemory,
                // the turn's own messages with their reply split (interrupted vs finished)
                extraSteers = t.steers.mapIndexed { i, text ->
                    SteerNote(
                        "turn-$i", text, SteerState.Joined,
                        t.interruptedReplies.getOrNull(i)?.ifEmpty { null },
                        t.finishedReplies.getOrNull(i)?.ifEmpty { null },
                    )
                },
                keptPage = t.keptPage,
                keptPageClosed = t.keptPageClosed,
            )
        }

        /** Compose the message text with one line per attachment (path and human size). */
        internal fun withAttachments(text: String, files: List<Pair<String, Long>>): String =
            AttachmentLines.compose(text, files.map { (p, n) -> p to sizeLabel(n) })

        /** Human file size for an attachment line. */
        fun sizeLabel(bytes: Long): String = when {
            // Anything under 1024 bytes is shown exactly, with no rounding.
            bytes < 1024 -> "$bytes B"
            // Rounds to the nearest KB rather than truncating: 1535 bytes gives (1535 + 512) /
            // 1024 = 1 KB, while 1536 bytes gives 2 KB.
            bytes < 1024 * 1024 -> "${(bytes + 512) / 1024} KB"
            else -> "%.1f MB".format(Locale.ROOT, bytes / (1024.0 * 1024))
        }

    }

    /** A task parked across an Activity recreation, with its per-task flags. */
    private class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        /** @see ChatViewModel.pipClosed */
        val pipClosed: Boolean = false,
    )
}
