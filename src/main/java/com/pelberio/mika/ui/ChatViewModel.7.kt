package com.pelberio.mika.ui

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.unconsumed
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** View model for the chat screen. Compose observes only [ui]. */
class ChatViewModel(
    private val actions: TaskActions,
    internal val store: ConversationStore,
    private val activeConversations: StateFlow<List<String>>,
    private val runNotes: StateFlow<Map<String, RunNotes>>,
) {
    private var lingerJob: Job? = null
    private var pendingStart: Job? = null
    private var pipClosed = false
    internal val _ui = MutableStateFlow(ChatUi())
    private val ui: StateFlow<ChatUi> = _ui
    private var liveIndex = -1
    private val held = mutableListOf<SteerNote>()

    fun refresh() {
        refreshParallel()
        val id = _ui.value.conversationId ?: return
        syncSaved(id)
        // No follow while a start is still pending, so a run is not attached twice.
        if (id in activeConversations.value && pendingStart?.isActive != true) {
            follow(id, if (parallel()) unpark(id) else null)
        }
    }

    /** The stored exchanges of a conversation; empty when the store can't be read. */
    private fun saved(conversationId: String): List<Exchange> =
        runCatching { store.records(conversationId) }.getOrDefault(emptyList())
            .map { (t, files) ->
                withSummarizing(withNotes(fromTurn(t).copy(files = files), runNotes.value))
            }

    /** Rebuilds the open conversation from the store, keeping in-flight
     *  exchanges (matched by run id, else by goal) and the live one at the end. */
    internal fun syncSaved(conversationId: String) {
        // The store is read outside update, whose block may run more than once.
        val stored = saved(conversationId)
        _ui.update { ui ->
            if (ui.conversationId != conversationId) return@update ui
            val live = ui.exchanges.getOrNull(liveIndex)
            val tracked = ui.exchanges.filterIndexed { i, ex -> ex.live && i != liveIndex }.toMutableList()
            // Walks stored records newest first so that, among in-flight exchanges with the same
            // goal, the newest one pairs with the newest record.
            val merged = stored.asReversed().map { s ->
                val mine = tracked.lastOrNull {
                    if (s.runId != null) it.runId == s.runId
                    else it.runId == null && it.goal == s.goal
                } ?: return@map s
                // Each in-flight exchange matches at most one record; whatever is left over is
                // appended after the stored ones.
                tracked.remove(mine)
                // The in-flight copy wins, except that a stored cancellation carrying a summary
                // replaces a bare local cancellation.
                val m = if (mine.status is ExchangeStatus.Cancelled &&
                    (s.status as? ExchangeStatus.Cancelled)?.summary != null
                ) mine.copy(status = s.status) else mine
                val k = if (s.keptPage != null) {
                    m.copy(keptPage = s.keptPage, keptPageClosed = s.keptPageClosed)
                } else m
                // An in-flight exchange with an empty goal takes the stored goal.
                if (k.goal.isEmpty()) k.copy(goal = s.goal) else k
            }.asReversed()
            // The live exchange always goes last, so liveIndex must be recomputed whenever the
            // list changes.
            val exchanges = merged + tracked + listOfNotNull(live)
            if (exchanges != ui.exchanges) {
                liveIndex = if (live != null) exchanges.lastIndex else -1
                ui.copy(exchanges = exchanges)
            } else ui
        }
    }

    fun dismissBlocked() {
        _ui.update { it.copy(blocked = null) }
    }

    fun cancel() {
        _ui.update { ui ->
            val exchanges = ui.exchanges.toMutableList()
            // Steers that are still unconsumed are cancelled in every path, before deciding how to
            // cancel the run.
            if (liveIndex in exchanges.indices) {
                val ex = exchanges[liveIndex]
                exchanges[liveIndex] = ex.copy(
                    steers = ex.steers.map {
                        if (it.state.unconsumed) it.copy(state = SteerState.Cancelled) else it
                    },
                )
            }
            ui.copy(exchanges = exchanges)
        }
        val pending = pendingStart
        // The run has not started yet, so cancelling stays local. Held notes are dropped, the live
        // exchange is marked cancelled, and no action is sent.
        if (pending != null && pending.isActive) {
            pending.cancel()
            pendingStart = null
            held.clear()
            _ui.update { ui ->
                val exchanges = ui.exchanges.toMutableList()
                if (liveIndex in exchanges.indices) {
                    exchanges[liveIndex] = exchanges[liveIndex].copy(status = ExchangeStatus.Cancelled())
                }
                ui.copy(exchanges = exchanges, pip = PipUi(), composer = ComposerMode.Idle)
            }
            liveIndex = -1
            return
        }
        val id = _ui.value.conversationId
        // A running open conversation is cancelled by id. Otherwise the mode decides, and in
        // parallel mode with an idle conversation nothing is sent.
        if (id != null && id in activeConversations.value) {
            actions.cancelIn(id)
        } else {
            act({ actions.cancel() }, { actions.cancelIn(it) })
        }
    }

    fun resume() = act({ actions.resume() }, { actions.resumeIn(it) })

    fun takeOver() = act({ actions.takeOver() }, { actions.takeOverIn(it) })

    fun handBack() = act({ actions.handBack() }, { actions.handBackIn(it) })

    fun finishedMyself() = act({ actions.finishedMyself() }, { actions.finishedMyselfIn(it) })

    fun skip() = act({ actions.skip() }, { actions.skipIn(it) })

    fun answer(text: String) = act({ actions.answer(text) }, { actions.answerIn(it, text) })

    fun approve(key: Int) = act({ actions.approve(key) }, { actions.approveIn(it, key) })

    fun decline(key: Int) = act({ actions.decline(key) }, { actions.declineIn(it, key) })

    /** Serial mode acts on the single run; parallel mode only on the open
     *  conversation, and only while it is running. */
    private inline fun act(serial: () -> Unit, scoped: (String) -> Unit) {
        if (!parallel()) {
            serial()
            return
        }
        val id = _ui.value.conversationId ?: return
        if (id in activeConversations.value) scoped(id)
    }

    fun expandPip() {
        _ui.update {
            if (it.pip.visible) it.copy(pip = it.pip.copy(expanded = true)) else it
        }
    }

    fun attendPip() {
        collapsePip()
    }

    fun collapsePip() {
        _ui.update { it.copy(pip = it.pip.copy(expanded = false)) }
    }

    fun closePip() {
        // Closing only applies while a live exchange exists.
        if (liveIndex < 0) return
        pipClosed = true
        _ui.update { it.copy(pip = gated(it.pip)) }
    }

    fun reopenPip() {
        pipClosed = false
        _ui.update { it.copy(pip = gated(it.pip)) }
    }

    fun openConversation(id: String) {
        refreshParallel()
        if (parallel()) {
            switchTo(id)
            return
        }
        // Serial mode refuses to switch conversations while busy.
        if (busy()) return
        val past = saved(id)
        liveIndex = -1
        _ui.update {
            ChatUi(
                conversationId = id,
                exchanges = past,
                takeoverStage = it.takeoverStage,
                attachEnabled = it.attachEnabled,
            )
        }
        markCurrent(CurrentChat.Open(id))
        if (id in activeConversations.value) follow(id)
    }

    private fun markCurrent(current: CurrentChat) {
        // A failure to record the current chat is ignored.
        runCatching { store.setCurrent(current) }
    }

    fun newConversation() {
        refreshParallel()
        if (parallel()) {
            lingerJob?.cancel()
            // The live exchange is parked before the state is replaced, so it can later be
            // unparked.
            parkLive()
            liveIndex = -1
            _ui.update {
                ChatUi(
                    conversationId = store.newConversation(),
                    takeoverStage = Takeover.Stage.None,
                    attachEnabled = it.attachEnabled,
                )
            }
            markCurrent(CurrentChat.Fresh)
            return
        }
        if (busy()) return
        liveIndex = -1
        _ui.update {
            ChatUi(takeoverStage = it.takeoverStage, attachEnabled = it.attachEnabled)
        }
        markCurrent(CurrentChat.Fresh)
    }

    fun currentRunning(): Boolean {
        val it = _ui.value.conversationId
        return it != null && it in activeConversations.value
    }
}
