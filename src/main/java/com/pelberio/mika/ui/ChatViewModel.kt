package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchOrigin
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.CurrentChat
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.Conversation
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.ui.components.StepState
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.TaskGate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlin.Unit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat state that outlives any one screen. Builds a single ChatUi state for the chat screen from
 * many source flows; composables collect [ui] and call the intents.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    state: StateFlow<TaskState>,
    private val takeoverStage: StateFlow<Takeover.Stage>,
    private val actions: TaskActions,
    conversations: ConversationStore,
    busy: StateFlow<Boolean>,
    /** Resolve a raw package to its human app name (e.g. com.taobao → 淘宝). */
    val appLabel: (packageName: String) -> String,
    previewOpen: StateFlow<Boolean>,
    private val endedRunId: StateFlow<String?>,
    runIdOf: (conversationId: String) -> String?,
    private val endedRunIds: StateFlow<Map<String, String>>?,
    parallelRuns: () -> Boolean,
    shownTaskId: StateFlow<Pair<String, TaskState>?>,
    liveThreads: StateFlow<List<String>>,
    runObjective: (conversationId: String) -> String?,
    runStateOf: (conversationId: String) -> StateFlow<TaskState>?,
    notes: StateFlow<Map<String, RunNotes>>,
    internal val learning: LearningActions?,
    memoryRows: StateFlow<List<MemoryItem>>,
    sandboxStatus: StateFlow<Boolean>,
    private val sharedFiles: StateFlow<List<SharedFile>>,
    shareFile: suspend (conversationId: String, picked: List<String>) -> ImportResult,
    shareAllFiles: suspend (picked: List<String>) -> List<PendingAttachment>,
    private val activities: StateFlow<List<RunEvent.Activity>>,
    private val steers: StateFlow<List<SteerNote>>,
    private val summarizing: StateFlow<Set<String>>,
    deleteConversation: suspend (String) -> Unit,
    deleteFrom: (String) -> DeleteImpact,
    page: StateFlow<KeptPage?>,
    onClosePage: () -> Unit,
    private val branchWorkspace: BranchWorkspace?,
    decorateBranchTitle: (String) -> String,
    internal val toolLabels: ToolLabels = ToolLabels(knownTools()),
    private val clock: () -> Long = System::currentTimeMillis,
    private val io: CoroutineContext = Dispatchers.IO,
) {
    internal val store: ConversationStore = conversations
    private val serviceBusy = busy
    private val screenOpen = previewOpen
    private val liveRunId = runIdOf
    private val parallelFlag = parallelRuns
    internal val shownTask = shownTaskId
    private val activeConversations = liveThreads
    private val runGoal = runObjective
    private val runState = runStateOf
    private val runNotes = notes
    private val memoryItems = memoryRows
    private val sandboxReady = sandboxStatus
    private val importAttachments = shareFile
    /** Reads just enough about picked attachments to list them, without copying anything yet. */
    private val describeAttachments = shareAllFiles
    private val deletionImpact = deleteFrom
    private val removeConversation = deleteConversation
    /** A web page kept for the user to browse. */
    val keptPage: StateFlow<KeptPage?> = page
    private val closeKept = onClosePage
    internal val branchTitle = decorateBranchTitle
    private val taskState = state

    /**
     * A finished run's exchange held back during the linger, with the two flags
     * recorded for it.
     */
    internal class Parked(val exchange: Exchange, val screenSeen: Boolean, val pipClosed: Boolean = false)

    private var lingerJob: Job? = null
    private var pendingStart: Job? = null
    // These match the two flags that Parked records for a finished exchange. Parked.pipClosed
    // falls back to false when no value is given for it.
    private var pipClosed: Boolean = false
    private var screenSeen: Boolean = false

    // Only this class writes the state; asStateFlow hands callers a read-only view that cannot be
    // cast back and set.
    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    // Exposed read-only like ui, so conversation removals can only be marked from inside this
    // class.
    private val _deleted = MutableStateFlow<Set<String>>(emptySet())
    val deleted: StateFlow<Set<String>> = _deleted.asStateFlow()

    /** Conversations whose removal is in progress. */
    private val deleting: MutableSet<String> = mutableSetOf()

    // Starts as null, so readers must handle there being no branch copy result yet.
    private val _branchCopy = MutableStateFlow<BranchCopyResult?>(null)
    val branchCopy: StateFlow<BranchCopyResult?> = _branchCopy.asStateFlow()

    /** Active conversations other than the one on screen. */
    val otherRunning: StateFlow<List<String>> = activeConversations
        .combine(_ui.map { it.conversationId }.distinctUntilChanged()) { ids, id ->
            ids.filter { it != id }
        }
        .stateIn(scope, SharingStarted.Eagerly, emptyList<String>())

    /** Finished exchanges held back during the linger, keyed by conversation. */
    internal val parked: MutableMap<String, Parked> = mutableMapOf()
    // Keyed by conversation, the same way as parked.
    internal val parkedJobs: MutableMap<String, Job> = mutableMapOf()

    // Read once at construction, so a later change to the flag is not seen here.
    private var parallelOn: Boolean = parallelFlag()
    // -1 means no live exchange.
    private var liveIndex: Int = -1
    // Steers sent while the start is still waiting; forwarded once the task starts.
    private val held: MutableList<SteerNote> = mutableListOf()

    // Each source is collected in its own coroutine. MutableStateFlow.update retries on conflict,
    // so concurrent writes to _ui are never lost.
    init {
        scope.launch {
            // Serial mode follows the single run; parallel mode follows the task being shown.
            taskState.collect { task -> if (!parallel()) onState(task) }
        }
        scope.launch {
            shownTask.collect { shown ->
                val (conv, task) = shown ?: return@collect
                if (parallel()) onShown(conv, task)
            }
        }
        scope.launch {
            takeoverStage.collect { stage -> _ui.update { it.copy(takeoverStage = stage) } }
        }
        scope.launch {
            sandboxReady.collect { ready -> _ui.update { st -> st.copy(attachEnabled = ready) } }
        }
        scope.launch {
            sharedFiles.collect { files -> if (ownTask()) onSharedFiles(files) }
        }
        scope.launch {
            runNotes.collect { notes ->
                _ui.update { st -> st.copy(exchanges = st.exchanges.map { withNotes(it, notes) }) }
            }
        }
        scope.launch {
            activities.collect { list -> if (ownTask()) onActivities(list) }
        }
        scope.launch {
            steers.collect { steered -> if (ownTask()) onSteers(steered) }
        }
        scope.launch {
            summarizing.collect { ids ->
                _ui.update { st -> st.copy(exchanges = st.exchanges.map { withSummarizing(it, ids) }) }
            }
        }
    }

    /** Hands back the page the model opened, once the user is done with it. */
    fun closeKeptPage() {
        closeKept()
    }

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

    fun undoNote(runId: String, note: MemoryNote) {
        val token = note.undoToken ?: return
        scope.launch {
            val ok = learning?.undo(token) ?: false
            // On success the note disappears; otherwise it stays but loses its undoToken, so undo
            // is not offered again. Without learning, ok is false.
            editNotes(runId) { ex -> ex.copy(memoryNotes = if (ok) ex.memoryNotes - note else ex.memoryNotes.map { if (it == note) it.copy(undoToken = null) else it }) }
        }
    }

    fun approveNote(runId: String, note: MemoryNote) {
        val id = note.pendingId ?: return
        scope.launch {
            learning?.approve(id)
            // The note is dropped whatever approve does, even when learning is null.
            editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
        }
    }

    fun rejectNote(runId: String, note: MemoryNote) {
        scope.launch {
            // A pending note is rejected by its id; the strengthened undo only applies when none
            // is pending.
            if (note.pendingId != null) learning?.forget(note.pendingId)
            // rejecting a strengthened note undoes the change it made.
            else if (note.strengthened && note.undoToken != null) learning?.undo(note.undoToken)
            editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
        }
    }

    /** Resolve citation ids into what was remembered, for expand-to-read; dropped if since deleted. */
    fun usedMemoryTexts(ids: List<String>): List<String> {
        val byId = memoryItems.value.associateBy { it.id }
        // Order follows ids; ids with no current item yield nothing, so the result can be shorter.
        return ids.mapNotNull { byId[it]?.content }
    }

    fun viewSkill(note: SkillNote) {
        val slug = note.draftId ?: return
        learning?.viewSkill(slug)
    }

    /** Restores a suspended skill, then drops its note from the run. */
    fun restoreSkill(runId: String, note: SkillNote) {
        val slug = note.suspended ?: return
        scope.launch {
            learning?.restoreSkill(slug)
            editNotes(runId) { ex -> ex.copy(skillNotes = ex.skillNotes - note) }
        }
    }

    /** Deletes a suspended skill, then drops its note from the run. */
    fun deleteSkill(runId: String, note: SkillNote) {
        val slug = note.suspended ?: return
        scope.launch {
            learning?.deleteSkill(slug)
            editNotes(runId) { ex -> ex.copy(skillNotes = ex.skillNotes - note) }
        }
    }

    /** Swap one Exchange's note lists, rebuilding the immutable list so Compose diffs, then save it. */
    internal suspend fun editNotes(runId: String, change: (Exchange) -> Exchange) {
        // update may rerun the lambda on contention, so saved holds the last run; it stays null
        // when no exchange has this runId.
        var saved: Exchange? = null
        _ui.update { s ->
            s.copy(exchanges = s.exchanges.map { ex ->
                if (ex.runId == runId) change(ex).also { saved = it } else ex
            })
        }
        val ex = saved ?: return
        // With no conversation id the UI still changes but nothing is saved.
        val convId = _ui.value.conversationId ?: return
        learning?.save(RunNotes(convId, runId, ex.memoryNotes, ex.usedMemory, ex.skillNotes))
    }

    /** Attaches the files the reply shared to the live exchange. */
    private fun onSharedFiles(files: List<SharedFile>) {
        if (liveIndex < 0) return
        _ui.update { s ->
            val ex = s.exchanges.toMutableList()
            // liveIndex can outlast a replaced exchanges list, so bounds are checked before
            // writing.
            if (liveIndex in ex.indices) ex[liveIndex] = ex[liveIndex].copy(files = files)
            s.copy(exchanges = ex)
        }
    }

    /** Attaching is allowed only when enabled, idle and not importing. */
    private fun canAttach(ui: ChatUi) = ui.attachEnabled && ui.composer == ComposerMode.Idle && !ui.importing

    /** Add picked files to the pending tray; they are only described here and copied when sent. */
    public fun attach(uris: List<String>) {
        if (uris.isEmpty() || !canAttach(_ui.value)) return
        scope.launch {
            val items = try {
                describeAttachments(uris)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
            _ui.update { current ->
                if (!canAttach(current)) return@update current
                val (kept, rest) = AttachTray.add(current.attachments, items)
                // The notice covers only this pick: older rejections are cleared and rest becomes
                // the new count.
                current.copy(attachments = kept, rejectedAttachments = emptyList(), overLimit = rest)
            }
        }
    }

    /** Add or remove one item in the tray. Returns false when the tray was full. */
    public fun toggleAttachment(item: PendingAttachment): Boolean {
        val current = _ui.value
        // When attaching is not allowed nothing changes, and this reports the tray as not full.
        if (!canAttach(current)) return true
        val toggled = AttachTray.toggle(current.attachments, item)
        _ui.update {
            it.copy(
                attachments = toggled.items,
            )
        }
        return !toggled.full
    }

    /** Remove one pending attachment before it is sent. */
    public fun removeAttachment(uri: String) {
        _ui.update {
            it.copy(
                attachments = it.attachments.filterNot { item -> item.uri == uri },
            )
        }
    }

    /** Clear the notice about attachments that were not added. */
    public fun dismissRejected() {
        _ui.update { it.copy(rejectedAttachments = emptyList(), overLimit = 0) }
    }

    /**
     * The chat screen has reached the foreground. On the first time only, the floating window is
     * shown for the live exchange if that exchange is still active.
     */
    internal fun onScreenOpened() {
        // The first open counts only while there is a live exchange; opening without one leaves
        // the floating window eligible to show later.
        if (liveIndex < 0 || screenSeen) return
        screenSeen = true
        _ui.update { current ->
            val live = current.exchanges.getOrNull(liveIndex)
            if (live == null || !active(live.status)) return@update current
            current.copy(pip = gated(current.pip.copy(visible = true)))
        }
    }

    /**
     * Apply the remembered close choice to a fresh state: nothing shows before the screen was
     * seen, and a closed window stays hidden.
     */
    private fun gated(p: PipUi): PipUi =
        when {
            // Before the screen is seen, every flag is reset so nothing shows.
            !screenSeen -> p.copy(visible = false, closed = false, noOverlayAccess = false)
            // A closed window stays hidden, and the overlay notice is not raised for it.
            pipClosed -> p.copy(closed = true, noOverlayAccess = false)
            else -> p.copy(closed = false)
        }

    /**
     * Pin the quoted line this turn answers. [text] is trimmed here; a blank selection pins
     * nothing. The quote rides the draft until [send] consumes it.
     */
    public fun quote(from: QuoteMessage.From, text: String) {
        val clean = text.trim()
        if (clean.isNotEmpty()) {
            _ui.update { it.copy(quote = QuoteMessage.Quote(from, clean)) }
        }
    }

    /** Unpin the quote. */
    public fun clearQuote() {
        _ui.update { it.copy(quote = null) }
    }

    /** Blank text without pending attachments sends nothing, and nothing is sent while importing.
     *  Answering is never gated by [check]; starting a task is. Returns whether it sent. */
    public fun send(text: String, check: Prerequisites.Check): Boolean {
        // Called before the state is read, so the snapshot below includes any change it makes.
        refreshParallel()
        val current = _ui.value
        if (current.importing) return false
        val whole = text.trim()
        val sent = sendQuoted(whole, current, check)
        // A failed send keeps the quote for the next try.
        if (sent) _ui.update { it.copy(quote = null) }
        return sent
    }

    private fun sendQuoted(whole: String, current: ChatUi, check: Prerequisites.Check): Boolean =
        if (current.composer == ComposerMode.Idle && current.attachments.isNotEmpty()) {
            sendWithAttachments(QuoteMessage.compose(current.quote, whole), current.attachments, check)
        } else if (whole.isEmpty()) {
            false
        } else {
            val goal = QuoteMessage.compose(current.quote, whole)
            when (current.composer) {
                ComposerMode.Idle -> {
                    if (!check.canStartTask) {
                        _ui.update { it.copy(blocked = check.blockers) }
                        false
                    } else {
                        // A new conversation is created only when none is open.
                        val target = current.conversationId ?: store.newConversation()
                        begin(goal, target)
                        true
                    }
                }
                ComposerMode.Busy -> steer(goal, check)
                ComposerMode.Answer -> {
                    // In parallel mode the answer goes to the open conversation, and only while
                    // its task is still active.
                    if (!parallel()) {
                        actions.answer(goal)
                    } else {
                        val open = _ui.value.conversationId
                        // If the open conversation is no longer active, the answer is dropped but
                        // still counts as sent, so the quote is cleared.
                        if (open != null && open in activeConversations.value) {
                            actions.answerIn(open, goal)
                        }
                    }
                    true
                }
            }
        }

    private fun sendWithAttachments(
        whole: String,
        items: List<PendingAttachment>,
        check: Prerequisites.Check,
    ): Boolean {
        if (!check.canStartTask) {
            _ui.update { it.copy(blocked = check.blockers) }
            return false
        }
        // Stored before the import starts so the check after it compares against this
        // conversation.
        val target = _ui.value.conversationId ?: store.newConversation()
        // Mark the import as running; the tray stays until the copy is done.
        _ui.update {
            it.copy(
                conversationId = target,
                importing = true,
                rejectedAttachments = emptyList(),
                overLimit = 0,
            )
        }
        scope.launch {
            val result = try {
                importAttachments(target, items.map { it.uri })
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed import rejects every item by name, so the whole tray is reported back.
                ImportResult(emptyList(), items.map { it.name })
            }
            val goal = withAttachments(whole, result.added)
            _ui.update {
                it.copy(
                    importing = false,
                    attachments = emptyList(),
                    rejectedAttachments = result.rejected,
                )
            }
            // Continue only while the same conversation is still open and idle.
            val current = _ui.value
            // The import ran asynchronously, so the conversation may have been switched or a task
            // started meanwhile; an empty goal starts nothing.
            if (goal.isNotEmpty() && current.conversationId == target && current.composer == ComposerMode.Idle) {
                begin(goal, target)
            }
        }
        // Reports sent as soon as the import is launched; the task itself starts later.
        return true
    }

    private fun begin(goal: String, id: String) {
        lingerJob?.cancel()
        markCurrent(CurrentChat.Open(id))
        screenSeen = false
        pipClosed = false
        _ui.update { s ->
            liveIndex = s.exchanges.size
            s.copy(
                conversationId = id,
                exchanges = s.exchanges + Exchange(goal, emptyList(), ExchangeStatus.Working, live = true, startedAt = clock()),
                blocked = null,
                pip = gated(PipUi(visible = true)),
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
            _ui.update { it.copy(blocked = check.blockers) }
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
        _ui.update { ChatUi(conversationId = conversationId, exchanges = exchanges, takeoverStage = Takeover.Stage.None, attachEnabled = it.attachEnabled) }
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
            val live = p?.exchange ?: Exchange(runGoal(conversationId).orEmpty(), emptyList(), ExchangeStatus.Working, live = true, startedAt = clock())
            screenSeen = p?.screenSeen ?: false
            pipClosed = p?.pipClosed ?: false
            _ui.update { s ->
                liveIndex = s.exchanges.size
                s.copy(exchanges = s.exchanges + live, pip = gated(PipUi(visible = true)), composer = ComposerMode.Busy)
            }
        }
        actions.show(conversationId)
        val r = shownTask.value?.takeIf { it.first == conversationId } ?: return
        // An existing live exchange is refreshed only while its task is active.
        if (!fresh && !r.second.active()) return
        if (!screenSeen && screenOpen.value) screenSeen = true
        _ui.update { it.copy(takeoverStage = takeoverStage.value) }
        // The current flow values are replayed before the state, so onState sees up-to-date files,
        // activities and steers.
        onSharedFiles(sharedFiles.value)
        onActivities(activities.value)
        onSteers(steers.value)
        onState(r.second)
    }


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
        liveIndex = -1
        showSaved(id)
        markCurrent(CurrentChat.Open(id))
        if (id in activeConversations.value) follow(id)
    }

    /** Shows conversation [id] as saved, keeping the takeover stage and the attach switch. */
    private fun showSaved(id: String) {
        val past = saved(id)
        _ui.update {
            ChatUi(
                conversationId = id,
                exchanges = past,
                takeoverStage = it.takeoverStage,
                attachEnabled = it.attachEnabled,
            )
        }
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

    fun clearBranchCopy() { _branchCopy.value = null }

    // ── Unavailable conversations ───────────────────────────────────────────

    private fun branchBlocked(): Boolean {
        val id = _ui.value.conversationId
        // Branching is refused with no conversation, while a goal runs in it, during or after
        // deletion, or while the composer is busy.
        return id == null || id in activeConversations.value || id in _deleted.value || id in deleting || busy()
    }
    fun branchTurn(key: String): Int? = branchableTurn(_ui.value.exchanges, key, branchBlocked())
    fun retryTurn(key: String): Int? = retryableTurn(_ui.value.exchanges, key, branchBlocked())

    suspend fun branchFrom(throughTurn: Int): String? =
        branchInto(throughTurn, true) { exchanges, through, blocked -> !blocked && through in exchanges.indices }

    suspend fun branchBefore(turn: Int): BranchRetry? {
        // Read before branchInto, which ends by opening the new conversation.
        val source = _ui.value.exchanges.getOrNull(turn)?.goal
        val id = branchInto(turn, false) { exchanges, index, blocked -> !blocked && index in exchanges.indices } ?: return null
        return BranchRetry(conversationId = id, message = retryText(source.orEmpty()), reattach = needsReattach(source.orEmpty()))
    }

    private suspend fun branchInto(
        turn: Int,
        afterTurn: Boolean,
        allowed: (List<Exchange>, Int, Boolean) -> Boolean,
    ): String? {
        refreshParallel(); _branchCopy.value = null
        val current = _ui.value
        val source = current.conversationId ?: return null
        val visibleExchanges = current.exchanges
        // The block check runs again here, after refreshParallel, so a goal started in the
        // meantime still stops the branch.
        if (!allowed(visibleExchanges, turn, branchBlocked())) return null
        val target = store.newConversation()
        val inheritedTitle = withContext(io) { store.title(source) }
        // Title order: the stored title if it is not blank, then one built from the visible
        // exchanges, then the localized new-chat label.
        val title = inheritedTitle?.takeIf { it.isNotBlank() } ?: ChatCopy.title(visibleExchanges).ifBlank { tr(R.string.chat_new) }
        val origin = BranchOrigin(
            source, turn,
            afterTurn, clock(),
        )
        // Branching through a turn copies that turn too; branching before it stops short of it.
        // The branch is titled as its source with the branch mark.
        val copiedArtifacts = withContext(io) { BranchCreated(afterTurn, this@ChatViewModel, source, target, turn, title, origin)() }
        // If the copy fails, null is returned and the pane stays where it was.
        if (!copiedArtifacts) return null
        // A failed inbox copy leaves the branch without it; cancellation still propagates.
        val copied = try {
            branchWorkspace?.copyInbox(source, target)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        // Null when there is no workspace or the inbox copy failed. It still replaces any earlier
        // result.
        _branchCopy.value = copied
        openConversation(target)
        return target
    }

    fun deleteImpact(id: String): DeleteImpact = deletionImpact(id)

    /**
     * Delete a conversation: hide it at once, leave it if it is on screen,
     * then remove it in the background.
     */
    fun deleteConversation(id: String) {
        // A second delete of an id already being removed does nothing.
        if (!deleting.add(id)) return
        _deleted.update { it + id }
        // A conversation on screen clears the pane; one off screen is only unparked.
        if (id == _ui.value.conversationId) startOver(id) else unpark(id)
        scope.launch {
            // Cancellation is rethrown and any other failure is dropped, so the id stays in
            // deleted and hidden. It always leaves deleting, even on failure.
            try { removeConversation(id) } catch (error: Exception) { if (error is java.util.concurrent.CancellationException) throw error } finally { deleting.remove(id) }
        }
    }

    fun renameConversation(id: String, title: String) {
        if (id in _deleted.value) return
        // Failures are ignored, and deleted ids are skipped.
        try { store.rename(id, title) } catch (_: Throwable) {}
    }
    fun setPinned(id: String, pinned: Boolean) {
        if (id in _deleted.value) return
        try { store.setPinned(id, pinned, clock()) } catch (_: Throwable) {}
    }

    /** Clear the pane for a new goal. */
    private fun startOver(id: String) {
        // Pending work is cancelled and held notes are dropped first, so nothing from the old run
        // reaches the new pane.
        lingerJob?.cancel(); pendingStart?.cancel(); pendingStart = null; held.clear(); unpark(id); liveIndex = -1; screenSeen = false; pipClosed = false
        val opened = if (parallel()) store.newConversation() else null
        _ui.update {
            // Only attachEnabled carries over; every other field starts fresh.
            ChatUi(conversationId = opened, takeoverStage = Takeover.Stage.None, attachEnabled = it.attachEnabled)
        }
        markCurrent(CurrentChat.Fresh)
    }

    /** True while the composer is doing anything but idling. */
    fun busy(): Boolean = _ui.value.composer != ComposerMode.Idle


    /** Where the exchange last acted (the latest activity with a target), as a readable place. */
    fun livePlace(ex: Exchange): String? =
        ex.activities.lastOrNull { !it.target.isNullOrBlank() }?.target?.let { where(it, appLabel) }

    /** The run's goal for a conversation. */
    fun runningGoal(conversationId: String): String? = runGoal(conversationId)

    fun canSwitch(): Boolean = parallel() || !busy()

    private fun onState(s: TaskState) {
        if (liveIndex < 0) {
            if (!s.active()) return
            // A run just started: open a fresh exchange for it, in the conversation of the run on
            // show, so its goal shows and steers reach it.
            shownTask.value?.first?.takeIf { it != _ui.value.conversationId }?.let(::showSaved)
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
                    delay(DONE_LINGER_MS)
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
        // Length of the linger in milliseconds: 3000 ms, so a finished exchange is held back for
        // three seconds.
        const val DONE_LINGER_MS = 3000L


        /** Whether a task state is still in progress. */
        internal fun active(s: TaskState): Boolean = s.active()

        /** Whether an exchange is still in progress. */
        internal fun active(s: ExchangeStatus): Boolean = s.active()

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

        /** A saved outcome as the answer and its explanation; a turn keeps only the answer, as a live run shows it. */
        private fun String.answerParts(): Pair<String, String?> = trim() to null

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
                usedMemory = t.usedMemory,
                // the turn's own messages with their reply split (interrupted vs finished)
                steers = t.steers.mapIndexed { i, text ->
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
}
