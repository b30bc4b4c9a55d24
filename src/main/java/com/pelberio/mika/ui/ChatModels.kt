package com.pelberio.mika.ui

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.ui.components.StepState

/** Where one round of the conversation stands, as the chat shows it. */
sealed interface ExchangeStatus {
    data object Working : ExchangeStatus
    /** Waiting for the phone to be unlocked. */
    data object WaitingUnlock : ExchangeStatus
    /** Waiting in line behind other tasks. */
    data class Queued(val why: String?) : ExchangeStatus
    data class Paused(val why: String?, val resumable: Boolean = true) : ExchangeStatus
    /** The user must act on the screen themselves, then hand back. */
    data class NeedsTakeover(
        val reason: String,
        val message: String? = null,
        val item: String? = null,
        val amount: String? = null,
        val address: String? = null,
    ) : ExchangeStatus
    data class NeedsInput(val prompt: String, val options: List<String> = emptyList()) : ExchangeStatus
    /** A risky step waits for approval; [key] matches the confirmation notification's. */
    data class NeedsConfirmation(val title: String, val detail: String, val key: Int) : ExchangeStatus
    data class Done(
        val answer: String,
        val explanation: String? = null,
        val verified: Boolean = true,
        val note: String? = null,
        val unconfirmed: List<String> = emptyList(),
        val reviewed: Boolean = true,
    ) : ExchangeStatus
    data class Failed(val reason: String) : ExchangeStatus
    /** Stopped; [summary] says how far it got, [summarizing] while that summary is being written. */
    data class Cancelled(val summary: String? = null, val summarizing: Boolean = false) : ExchangeStatus
}

/** What the composer does with the text: start a task, steer the running one, or answer it. */
enum class ComposerMode { Idle, Busy, Answer }

/** The floating window's look: running, waiting for the user, or done. */
enum class PipMode { Running, NeedsYou, Done }

/** The floating window over the chat: [closed] once the user closed it for this task. */
data class PipUi(
    val visible: Boolean = false,
    val mode: PipMode = PipMode.Running,
    val expanded: Boolean = false,
    val closed: Boolean = false,
    /** The system refuses drawing over other apps. */
    val noOverlayAccess: Boolean = false,
)

/** One row of a round's steps: what was done where, and the step's note. */
data class StepRow(
    val step: Int,
    val title: String,
    val subtitle: String,
    val state: StepState,
    val say: String = "",
)

/** One action of a step, for the evidence lines. */
data class StepAction(
    val label: String,
    val target: String?,
    val effect: String?,
    val failed: Boolean,
)

/** The result of branching before a turn: the new conversation and the message to send again. */
data class BranchRetry(val conversationId: String, val message: String, val reattach: Boolean)

/** A picked file waiting in the tray until it is sent. */
data class PendingAttachment(val uri: String, val name: String)

/** The attachment tray's rules: at most [MAX] items, no item twice. */
object AttachTray {
    const val MAX = 9

    /** The tray after a toggle, and whether it was full so the item could not be added. */
    data class Toggled(val items: List<PendingAttachment>, val full: Boolean)

    /** Adds new items up to the limit; returns what the tray keeps and how many did not fit. */
    fun add(current: List<PendingAttachment>, items: List<PendingAttachment>): Pair<List<PendingAttachment>, Int> {
        val fresh = items.filter { n -> current.none { it.uri == n.uri } }.distinctBy { it.uri }
        val room = (MAX - current.size).coerceAtLeast(0)
        return (current + fresh.take(room)) to (fresh.size - room).coerceAtLeast(0)
    }

    fun toggle(current: List<PendingAttachment>, item: PendingAttachment): Toggled = when {
        current.any { it.uri == item.uri } -> Toggled(current.filterNot { it.uri == item.uri }, false)
        current.size >= MAX -> Toggled(current, true)
        else -> Toggled(current + item, false)
    }
}

/** User-facing names of the agent's tools. */
class ToolLabels(private val tools: List<AgentTool>) {
    /** The tool's own label, else its wire name. */
    fun label(name: String): String = tools.firstOrNull { it.name == name }?.label ?: name
}

/** What the chat asks of the running task(s); the `In` forms act on one conversation's run. */
interface TaskActions {
    fun start(goal: String, conversationId: String)
    fun steer(conversationId: String, messageId: String, text: String)
    fun withdrawSteer(conversationId: String, messageId: String): Boolean
    fun cancel()
    fun resume()
    fun takeOver()
    fun handBack()
    fun finishedMyself()
    fun skip()
    fun answer(text: String)
    fun approve(key: Int)
    fun decline(key: Int)
    /** Shows the run of [conversationId] in the chat. */
    fun show(conversationId: String)
    fun cancelIn(conversationId: String)
    fun resumeIn(conversationId: String)
    fun takeOverIn(conversationId: String)
    fun handBackIn(conversationId: String)
    fun finishedMyselfIn(conversationId: String)
    fun skipIn(conversationId: String)
    fun answerIn(conversationId: String, text: String)
    fun approveIn(conversationId: String, key: Int)
    fun declineIn(conversationId: String, key: Int)
}

/** What the chat does with a run's memory and skill notes. */
interface LearningActions {
    /** Undoes a memory write; true when it was undone. */
    suspend fun undo(token: String): Boolean
    suspend fun approve(pendingId: String): Boolean
    /** Drops a pending memory. */
    suspend fun forget(memoryId: String): Boolean
    fun viewSkill(draftId: String)
    suspend fun restoreSkill(name: String)
    suspend fun deleteSkill(name: String)
    suspend fun save(notes: RunNotes)
}
