package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.unconsumed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val scope: CoroutineScope,
    private val appLabel: (String) -> String,
    private val screenOpen: StateFlow<Boolean>,
    private val endedRunId: StateFlow<String?>,
    private val liveRunId: (String) -> String?,
    private val endedRunIds: StateFlow<Map<String, String>>?,
    private val runGoal: (String) -> String?,
    private val runNotes: StateFlow<Map<String, RunNotes>>,
    private val sharedFiles: StateFlow<List<SharedFile>>,
    private val toolLabels: ToolLabels,
    private val activities: StateFlow<List<RunEvent.Activity>>,
    private val clock: () -> Long,
) {

    private var lingerJob: Job? = null
    private var pipClosed = false
    private var screenSeen = false

    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui

    /** Index of the exchange the running task fills, or -1 when none is live. */
    private var liveIndex = -1

    /** Where the exchange last acted (the latest activity with a target), as a readable place. */
    fun livePlace(ex: Exchange): String? =
        ex.activities.lastOrNull { !it.target.isNullOrBlank() }?.target?.let { where(it, appLabel) }

    /** The run's goal for a conversation. */
    fun runningGoal(conversationId: String): String? = runGoal(conversationId)

    fun canSwitch(): Boolean = parallel() || !busy()

    private fun onState(s: TaskState) {
        if (liveIndex < 0) {
            if (!s.active()) return
            // A run just started: open a fresh exchange for it.
            screenSeen = screenOpen.value
            pipClosed = false
            _ui.update {
                // The lambda of update may run again on contention; liveIndex is reassigned on
                // each run, so it always matches the size of the list that actually gets the
                // appended exchange.
                liveIndex = it.exchanges.size
                val goal = it.conversationId?.let(runGoal) ?: ""
                val files = if (ownTask()) sharedFiles.value else emptyList()
                it.copy(
                    exchanges = it.exchanges + Exchange(
                        goal, emptyList(), ExchangeStatus.Working, true,
                        files = files, startedAt = clock(),
                    ),
                )
            }
        }
        _ui.update { ui ->
            val old = ui.exchanges[liveIndex]
            // The goal is filled before reducing, so the reduced exchange carries it.
            var ex = reduce(withGoal(old, ui.conversationId), s, appLabel, toolLabels::label)
            // The end of a run is detected by comparing the previous status with the reduced one,
            // so this block runs once per run, not on every terminal state.
            if (!ex.status.active() && old.status.active()) {
                // The run just ended: stamp its run id and duration, and requeue unconsumed steers.
                ex = withSummarizing(
                    withNotes(
                        ex.copy(
                            runId = endedRunFor(ui.conversationId),
                            elapsed = elapsedOf(old),
                            steers = ex.steers.map { n ->
                                if (n.state.unconsumed) n.copy(state = SteerState.Next) else n
                            },
                        ),
                        runNotes.value,
                    ),
                )
            } else {
                // A live run id is looked up only while the run is active and none is stamped yet,
                // so an id, once set, is not replaced.
                val live = if (ex.status.active() && ex.runId == null) ui.conversationId?.let(liveRunId) else null
                if (live != null) ex = ex.copy(runId = live)
            }
            val exchanges = ui.exchanges.toMutableList().also { it[liveIndex] = ex }
            ui.copy(
                exchanges = exchanges,
                pip = gated(pipFor(ui.pip, old.status, ex)),
                composer = when {
                    // NeedsInput also counts as active, so this check must come before the busy
                    // branch or the composer would never switch to answering.
                    ex.status is ExchangeStatus.NeedsInput -> ComposerMode.Answer
                    ex.status.active() -> ComposerMode.Busy
                    else -> ComposerMode.Idle
                },
            )
        }
        // Idle is not active but leaves liveIndex alone; only Succeeded, Failed and Cancelled
        // close the live exchange.
        if (!s.active() && s != TaskState.Idle) {
            liveIndex = -1
            _ui.value.conversationId?.let { syncSaved(it) }
            if (s is TaskState.Succeeded) {
                // Let the done pip linger briefly, then hide it.
                lingerJob = scope.launch {
                    // The done pip stays visible for 3000 ms before it is hidden and folded.
                    delay(3000L)
                    _ui.update { it.copy(pip = it.pip.copy(visible = false, expanded = false)) }
                }
            }
        }
    }

    private fun fillGoal() {
        _ui.update { ui ->
            val ex = ui.exchanges.getOrNull(liveIndex)
            if (ex != null) {
                val filled = withGoal(ex, ui.conversationId)
                // withGoal returns the same instance when nothing was filled, so this identity
                // check avoids emitting an unchanged state.
                if (filled !== ex) {
                    ui.copy(exchanges = ui.exchanges.toMutableList().also { it[liveIndex] = filled })
                } else {
                    ui
                }
            } else {
                ui
            }
        }
    }

    /** Fills an active exchange's empty goal from the conversation's running goal, if there is one. */
    private fun withGoal(ex: Exchange, conversationId: String?): Exchange {
        if (ex.goal.isEmpty() && ex.status.active()) {
            // An empty running goal is treated as no goal, leaving the exchange unchanged.
            return conversationId?.let(runGoal)?.takeIf { it.isNotEmpty() }?.let { ex.copy(goal = it) } ?: ex
        }
        return ex
    }

    /**
     * A startedAt of 0 means no start time and gives null. For example, startedAt 1000 and clock
     * 4500 give 3500; a clock behind the start gives 0.
     */
    private fun elapsedOf(ex: Exchange): Long? =
        ex.startedAt.takeIf { it > 0L }?.let { (clock() - it).coerceAtLeast(0L) }

    private fun endedRunFor(conversationId: String?): String? {
        // Without a per-conversation map, or without a conversation, the single ended run id is
        // used.
        val byConversation = endedRunIds ?: return endedRunId.value
        return if (conversationId == null) endedRunId.value else byConversation.value[conversationId]
    }

    private fun pipFor(old: PipUi, before: ExchangeStatus, ex: Exchange): PipUi {
        val st = ex.status
        return when {
            // Done always shows a folded pip, Failed and Cancelled hide it, and every other status
            // keeps it visible.
            st is ExchangeStatus.Done -> PipUi(true, PipMode.Done, false)
            st !is ExchangeStatus.Failed && st !is ExchangeStatus.Cancelled -> {
                val needs = st.needsUser()
                val takeover = st is ExchangeStatus.NeedsTakeover
                val wasTakeover = before is ExchangeStatus.NeedsTakeover
                // Entering a takeover expands the pip, leaving one folds it; otherwise keep it as it was.
                val expanded = when {
                    takeover && !wasTakeover -> true
                    !takeover && wasTakeover -> false
                    else -> old.expanded
                }
                PipUi(true, if (needs) PipMode.NeedsYou else PipMode.Running, expanded)
            }
            else -> PipUi()
        }
    }

    companion object {

        private fun TaskState.active(): Boolean =
            this != TaskState.Idle && this !is TaskState.Succeeded && this !is TaskState.Failed &&
                this != TaskState.Cancelled

        private fun ExchangeStatus.active(): Boolean =
            this !is ExchangeStatus.Done && this !is ExchangeStatus.Failed && this !is ExchangeStatus.Cancelled

        private fun ExchangeStatus.needsUser(): Boolean =
            this is ExchangeStatus.NeedsTakeover || this is ExchangeStatus.NeedsInput ||
                this is ExchangeStatus.Paused || this is ExchangeStatus.NeedsConfirmation

        internal fun reduce(
            ex: Exchange,
            s: TaskState,
            appLabel: (String) -> String = { it },
            toolLabel: (String) -> String = { it },
        ): Exchange {
            // Rows and actions are built from the updated exchange, not the one passed in.
            val it = state(ex, s, appLabel)
            return it.copy(
                rows = rows(it, toolLabel, appLabel),
                actions = actionsOf(it.activities, appLabel, toolLabel),
            )
        }

        /** The labelled actions of each step, keyed by step. */
        private fun actionsOf(
            activities: List<RunEvent.Activity>,
            appLabel: (String) -> String,
            toolLabel: (String) -> String,
        ): Map<Int, List<StepAction>> =
            activities.groupBy { it.step }.mapValues { (_, list) ->
                list.map { a ->
                    StepAction(toolLabel(a.label), a.target?.let { where(it, appLabel) }, a.effect, a.failed)
                }
            }
    }
}
