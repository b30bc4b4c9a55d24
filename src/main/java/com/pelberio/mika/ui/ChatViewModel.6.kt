package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.unconsumed
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class ChatViewModel(
    private val scope: CoroutineScope,
    private val takeoverStage: StateFlow<Takeover.Stage>,
    private val actions: TaskActions,
    private val serviceBusy: StateFlow<Boolean>,
    private val screenOpen: StateFlow<Boolean>,
    internal val shownTask: StateFlow<Pair<String, TaskState>?>,
    private val activeConversations: StateFlow<List<String>>,
    private val runGoal: (String) -> String?,
    private val sharedFiles: StateFlow<List<SharedFile>>,
    private val activities: StateFlow<List<RunEvent.Activity>>,
    private val steers: StateFlow<List<SteerNote>>,
    private val clock: () -> Long,
) {
    /** A live exchange set aside while another conversation is shown. */
    private class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        val pipClosed: Boolean = false,
    )

    internal val _ui = MutableStateFlow(ChatUi())

    public val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    /**
     * -1 means no live exchange; follow treats that as fresh.
     */
    private var liveIndex = -1

    internal val _deleted = MutableStateFlow<Set<String>>(emptySet())

    private var lingerJob: Job? = null

    private var pendingStart: Job? = null

    private var screenSeen = false

    private var pipClosed = false

    // Steers sent while the start is still waiting; forwarded once the task starts.
    private val held = mutableListOf<SteerNote>()

    private fun begin(goal: String, id: String) {
        lingerJob?.cancel()
        markCurrent(CurrentChat.Open(id))
        screenSeen = false
        pipClosed = false
        _ui.update { s ->
            liveIndex = s.exchanges.size
            s.copy(
                conversationId = id,
                exchanges = s.exchanges + Exchange(goal, emptyList(), ExchangeStatus.Working, cancellable = true, startedAt = clock()),
                blockers = null,
                pip = gated(PipUi(shown = true)),
                composer = ComposerMode.Busy,
                attachments = emptyList(),
            )
        }
        // With the service busy and no parallel runs, the start waits and the exchange shows a
        // waiting reason.
        if (serviceBusy.value && !parallel()) {
            _ui.update { s ->
                val ex = s.exchanges.toMutableList()
                ex[liveIndex] = ex[liveIndex].copy(waitingReason = tr(R.string.chat_wait_previous_task))
                s.copy(exchanges = ex)
            }
            // Wait until the previous task releases the service before starting.
            pendingStart = scope.launch {
                serviceBusy.first { !it }
                pendingStart = null
                actions.start(goal, id)
                // Copy, then clear, so the steers are forwarded once, in the order they were sent.
                val driver = held.toList()
                held.clear()
                for (m in driver) actions.steer(id, m.id, m.text)
            }
        } else {
            actions.start(goal, id)
        }
    }

    private fun steer(text: String, check: Prerequisites.Check): Boolean {
        val id = _ui.value.conversationId ?: return false
        if (_ui.value.exchanges.size <= liveIndex || liveIndex < 0) return false
        if (!check.canStartTask) {
            _ui.update { it.copy(blockers = check.blockers) }
            return false
        }
        val note = SteerNote(id = UUID.randomUUID().toString(), text = text, state = SteerState.Pending)
        _ui.update { s ->
            val ex = s.exchanges.toMutableList()
            ex[liveIndex] = ex[liveIndex].copy(steers = ex[liveIndex].steers + note)
            s.copy(exchanges = ex)
        }
        // Until the deferred start runs there is no task to steer, so the note is held instead of
        // sent.
        if (pendingStart?.isActive == true) held.add(note) else actions.steer(id, note.id, text)
        return true
    }

    public fun withdrawSteer(messageId: String): Boolean {
        val state = _ui.value
        val id = state.conversationId ?: return false
        val note = state.exchanges.getOrNull(liveIndex)?.steers?.find { it.id == messageId } ?: return false
        if (!note.state.unconsumed || note.remote) return false
        // A held note never reached actions, so removing it locally is enough; only a sent note
        // needs withdrawSteer.
        if (held.removeAll { it.id == messageId } || actions.withdrawSteer(id, messageId)) {
            _ui.update { s -> s.copy(exchanges = s.exchanges.map { ex -> ex.copy(steers = ex.steers.map { if (it.id == messageId) it.copy(state = SteerState.Withdrawn) else it }) }) }
            return true
        }
        return false
    }

    public fun editSteer(messageId: String): String? {
        val state = _ui.value
        // Refused while the composer holds a quote, attachments or an import, because the parsed
        // quote would replace them.
        if (state.quote != null || state.attachments.isNotEmpty() || state.importing) return null
        val note = state.exchanges.getOrNull(liveIndex)?.steers?.find { it.id == messageId } ?: return null
        // The text is returned only once the steer is withdrawn, so it is never both pending and
        // back in the composer.
        if (!editableSteer(note.text) || !withdrawSteer(messageId)) return null
        val parsed = QuoteMessage.parse(note.text)
        _ui.update { it.copy(quote = parsed.quote) }
        return parsed.words
    }

    internal fun onShown(conversationId: String, s: TaskState) {
        if (conversationId in _deleted.value) return
        val current = _ui.value.conversationId
        if (current == null) {
            // With nothing shown yet, only an active task is adopted.
            if (!s.active()) return
            _ui.update { it.copy(conversationId = conversationId, exchanges = saved(conversationId)) }
        } else if (current != conversationId) {
            val r = _ui.value.exchanges.getOrNull(liveIndex)
            // Another conversation's task is being shown; while this live exchange is still
            // running and already started, ask to show this one again.
            if (r != null && r.status.active() && current in activeConversations.value && pendingStart?.isActive != true) {
                actions.show(current)
            }
            return
        }
        onState(s)
    }

    public fun switchTo(conversationId: String) {
        refreshParallel()
        if (!parallel()) return openConversation(conversationId)
        lingerJob?.cancel()
        // The live exchange is parked before the UI state is replaced, so it can be restored
        // later.
        if (conversationId != _ui.value.conversationId) parkLive()
        val exchanges = saved(conversationId)
        liveIndex = -1
        _ui.update { ChatUi(conversationId = conversationId, exchanges = exchanges, takeover = Takeover.Stage.None) }
        markCurrent(CurrentChat.Open(conversationId))
        // An inactive conversation keeps only its saved history and is not followed.
        if (conversationId !in activeConversations.value) {
            unpark(conversationId)
            return
        }
        val parked = unpark(conversationId)
        follow(conversationId, parked)
    }

    private fun follow(conversationId: String, p: Parked? = null) {
        val fresh = liveIndex < 0
        if (fresh) {
            // A parked exchange is restored as is; otherwise a new one starts with the run's goal,
            // or an empty goal if none.
            val live = p?.exchange ?: Exchange(runGoal(conversationId).orEmpty(), emptyList(), ExchangeStatus.Working, cancellable = true, startedAt = clock())
            screenSeen = p?.screenSeen ?: false
            pipClosed = p?.pipClosed ?: false
            _ui.update { s ->
                liveIndex = s.exchanges.size
                s.copy(exchanges = s.exchanges + live, pip = gated(PipUi(shown = true)), composer = ComposerMode.Busy)
            }
        }
        actions.show(conversationId)
        val r = shownTask.value?.takeIf { it.first == conversationId } ?: return
        // An existing live exchange is refreshed only while its task is active.
        if (!fresh && !r.second.active()) return
        if (!screenSeen && screenOpen.value) screenSeen = true
        _ui.update { it.copy(takeover = takeoverStage.value) }
        // The current flow values are replayed before the state, so onState sees up-to-date files,
        // activities and steers.
        onSharedFiles(sharedFiles.value)
        onActivities(activities.value)
        onSteers(steers.value)
        onState(r.second)
    }
}
