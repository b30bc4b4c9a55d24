package com.pelberio.mika.ui

import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.task.SteerNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Chat state that outlives any one screen. Composables collect [ui] and call
 * the intents.
 */
class ChatViewModel internal constructor(
    private val scope: CoroutineScope,
    private val shownTask: StateFlow<Pair<String, TaskState>?>,
    private val activeConversations: StateFlow<List<String>>,
    private val actions: TaskActions,
    private val store: ConversationStore,
    private val busy: StateFlow<Boolean> = MutableStateFlow(false),
    /** Display name for a package. */
    private val appLabel: (String) -> String = { it },
    private val pipFlag: StateFlow<Boolean> = MutableStateFlow(false),
    /** A web page kept for the user to browse. */
    val keptPage: StateFlow<KeptPage?> = MutableStateFlow(null),
    private val runState: (String) -> StateFlow<TaskState>? = { null },
    private val closedFlag: StateFlow<Boolean>? = null,
    private val parallelFlag: () -> Boolean = { false },
    val branchCopy: StateFlow<BranchCopyResult?> = MutableStateFlow(null),
    private val memoryItems: StateFlow<List<MemoryItem>> = MutableStateFlow(emptyList()),
    private val background: (String) -> Unit = {},
    private val summarize: (String) -> Unit = {},
    private val runNotes: StateFlow<Map<String, RunNotes>> = MutableStateFlow(emptyMap()),
    private val learning: LearningActions? = null,
    private val inbox: StateFlow<List<String>> = MutableStateFlow(emptyList()),
    private val keyboardUp: StateFlow<Boolean> = MutableStateFlow(false),
    private val roster: StateFlow<List<String>> = MutableStateFlow(emptyList()),
    private val branchOriginName: suspend (String, String) -> String? = { _, _ -> null },
    private val applyEdit: suspend (String) -> String = { it },
    private val toolLabels: ToolLabels = ToolLabels(knownTools()),
    /** Other chats with a run in progress. */
    val otherRunning: StateFlow<List<String>> = MutableStateFlow(emptyList()),
    private val toasts: StateFlow<List<String>> = MutableStateFlow(emptyList()),
    private val summarizing: StateFlow<Set<String>> = MutableStateFlow(emptySet()),
    private val later: () -> Unit = {},
    private val impact: (String) -> DeleteImpact = { DeleteImpact(false, 0) },
    private val dispatch: suspend (String) -> Unit = {},
    private val lastRun: StateFlow<String?> = MutableStateFlow(null),
    private val closeKept: () -> Unit = {},
    private val workspace: BranchWorkspace? = null,
    private val workingRun: (String) -> String = { it },
    private val context: CoroutineContext = Dispatchers.IO,
) {
    /** A live exchange set aside, with whether the screen was examined and whether the pip was closed. */
    internal class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        val pipClosed: Boolean = false,
    )

    /** Hands back the page the model opened, once the user is done with it. */
    fun closeKeptPage() {
        closeKept()
    }

    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    private val _deleted = MutableStateFlow<Set<String>>(emptySet())

    /** Conversations that have been deleted. */
    val deleted: StateFlow<Set<String>> = _deleted.asStateFlow()

    // Both maps are keyed by conversation id.
    private val parked = mutableMapOf<String, Parked>()
    private val parkedJobs = mutableMapOf<String, Job>()

    /** Latched parallel setting — see [parallel]. */
    private var parallelOn = false

    /** The pip has been closed for this exchange. */
    private var pipClosed = false

    /** The screen was read somewhere during this exchange. */
    private var screenSeen = false

    // -1 means no live exchange.
    private var liveIndex = -1

    /**
     * Stops looking at a run without stopping it: records where it had got
     * to and leaves one watcher per parked run.
     */
    private fun parkLive() {
        val ui = _ui.value
        val id = ui.conversationId ?: return
        val live = ui.exchanges.getOrNull(liveIndex) ?: return
        // Only a run that is still active and still listed as active gets parked. A finished or
        // cancelled exchange is left as it was.
        if (active(live.status) && id in activeConversations.value) {
            parked[id] = Parked(live, screenSeen, pipClosed)
            // Cancels any earlier watcher first, so each parked conversation has at most one. If
            // there is no run-state flow, the run stays parked with no watcher.
            parkedJobs.remove(id)?.cancel()
            val flow = runState(id) ?: return
            parkedJobs[id] = scope.launch {
                flow.collect {
                    // Unparking cancels this watcher's own job, so collection ends at its next
                    // suspension once the conversation has left the active list.
                    if (id !in activeConversations.value) unpark(id)
                }
            }
        }
    }

    /** Drops a parked run's watcher and hands back what was parked. */
    private fun unpark(id: String): Parked? {
        parkedJobs.remove(id)?.cancel()
        return parked.remove(id)
    }

    /** Reads the current setting instead of the latched one while nothing runs. */
    private fun parallel(): Boolean {
        // The latch is refreshed only when no exchange is live and no conversation is active. A
        // change to the setting mid-run takes effect only after everything stops.
        if (liveIndex < 0 && activeConversations.value.isEmpty()) {
            parallelOn = parallelFlag()
        }
        return parallelOn
    }

    private fun refreshParallel() {
        // Unlike parallel(), this ignores active conversations and refreshes whenever no exchange
        // is live here.
        if (liveIndex < 0) {
            parallelOn = parallelFlag()
        }
    }

    /** Marks a cancelled exchange as summarizing while its run is being summed up and has no summary yet. */
    private fun withSummarizing(ex: Exchange, set: Set<String> = summarizing.value): Exchange {
        val st = ex.status as? ExchangeStatus.Cancelled ?: return ex
        // For example, a cancelled exchange with runId "r1" and no summary gets summarizing = true
        // while "r1" is in the set. It flips back to false once a summary arrives or "r1" leaves
        // the set.
        val on = st.summary == null && ex.runId != null && ex.runId in set
        // Returns the same instance when nothing changes, so unchanged exchanges are not copied.
        return if (st.summarizing == on) ex else ex.copy(status = st.copy(summarizing = on))
    }

    private fun onActivities(list: List<RunEvent.Activity>) {
        if (liveIndex < 0) return
        _ui.update { ui ->
            val exchanges = ui.exchanges.toMutableList()
            // This is checked again inside update because the exchange list may be shorter than
            // liveIndex by the time the update runs.
            if (liveIndex in 0 until exchanges.size) {
                val ex = exchanges[liveIndex].copy(activities = list)
                // Rows and actions are rebuilt from the new activity list instead of being
                // patched.
                exchanges[liveIndex] = ex.copy(
                    rows = rows(ex, toolLabels::label, appLabel),
                    actions = actionsOf(list, appLabel, toolLabels::label),
                )
            }
            ui.copy(exchanges = exchanges)
        }
    }

    /**
     * Updates the steers already shown with their latest state, and appends
     * new ones to the live exchange while it is still running.
     */
    private fun onSteers(list: List<SteerNote>) {
        val byId = list.associateBy { it.id }
        _ui.update { ui ->
            val shown = ui.exchanges.flatMap { ex -> ex.steers.map { it.id } }.toSet()
            val added = list.filter { it.id !in shown }
            ui.copy(
                exchanges = ui.exchanges.mapIndexed { i, ex ->
                    val updated = if (ex.steers.none { it.id in byId }) {
                        ex
                    } else {
                        ex.copy(
                            steers = ex.steers.map { n ->
                                byId[n.id]?.let {
                                    n.copy(
                                        state = it.state,
                                        interrupted = it.interrupted ?: n.interrupted,
                                        finished = it.finished ?: n.finished,
                                    )
                                } ?: n
                            },
                        )
                    }
                    // New steers are attached only to the live exchange while it is active.
                    // Otherwise they are not added to any exchange.
                    if (i == liveIndex && added.isNotEmpty() && active(ex.status)) {
                        updated.copy(steers = updated.steers + added)
                    } else {
                        updated
                    }
                },
            )
        }
    }

    /** Whether the task being shown belongs to this conversation. */
    private fun ownTask(): Boolean =
        !parallel() || shownTask.value?.first == _ui.value.conversationId

    private fun withNotes(ex: Exchange, notes: Map<String, RunNotes>): Exchange {
        // An exchange with no runId, or with no notes for its run, is returned unchanged.
        val n = ex.runId?.let { notes[it] } ?: return ex
        return ex.copy(
            memoryNotes = n.memoryNotes,
            usedMemory = n.usedMemory,
            skillNotes = n.skillNotes,
        )
    }

    fun noteText(note: MemoryNote): String =
        note.text(memoryItems.value.firstOrNull { it.id == note.memoryId })
}
