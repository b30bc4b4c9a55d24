package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.chat.BranchCopyResult
import com.pelberio.mika.chat.BranchWorkspace
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.DeleteImpact
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.memory.RunNotes
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerNote
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Builds a single ChatUi state for the chat screen from many source flows; every source writes
 * into it through _ui.update.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    taskState: StateFlow<TaskState>,
    private val takeoverStage: StateFlow<Takeover.Stage>,
    private val actions: TaskActions,
    private val store: ConversationStore,
    private val serviceBusy: StateFlow<Boolean>,
    private val appLabel: (String) -> String,
    private val screenOpen: StateFlow<Boolean>,
    private val endedRunId: StateFlow<String>,
    private val liveRunId: (String) -> String,
    private val endedRunIds: StateFlow<Map<String, String>>?,
    private val parallelFlag: () -> Boolean,
    private val shownTask: StateFlow<Pair<String, TaskState>>,
    private val activeConversations: StateFlow<List<String>>,
    private val runGoal: (String) -> String,
    private val runState: (String) -> StateFlow<TaskState>,
    private val runNotes: StateFlow<Map<String, RunNotes>>,
    private val learning: LearningActions?,
    private val memoryItems: StateFlow<List<MemoryItem>>,
    private val sandboxReady: StateFlow<Boolean>,
    private val sharedFiles: StateFlow<List<SharedFile>>,
    private val importAttachments: suspend (conversationId: String, picked: List<String>) -> ImportResult,
    private val describeAttachments: suspend (picked: List<String>) -> List<PendingAttachment>,
    private val toolLabels: ToolLabels,
    private val activities: StateFlow<List<RunEvent.Activity>>,
    private val steers: StateFlow<List<SteerNote>>,
    private val summarizing: StateFlow<Set<String>>,
    private val clock: () -> Long,
    private val deletionImpact: (String) -> DeleteImpact,
    private val removeConversation: suspend (String) -> Unit,
    private val keptPage: StateFlow<KeptPage>,
    private val closeKept: () -> Unit,
    private val branchWorkspace: BranchWorkspace?,
    private val branchTitle: (String) -> String,
    private val io: CoroutineContext,
    ) {

    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    /** Ids of conversations that have been deleted. */
    private val _deleted = MutableStateFlow(emptySet<String>())
    val deleted: StateFlow<Set<String>> = _deleted.asStateFlow()

    /** Ids whose deletion is in progress. */
    private val deleting = mutableSetOf<String>()

    private val _branchCopy = MutableStateFlow<BranchCopyResult?>(null)
    val branchCopy: StateFlow<BranchCopyResult?> = _branchCopy.asStateFlow()

    /** Active conversations other than the one on screen. */
    val otherRunning: StateFlow<List<String>> = activeConversations
        .combine(_ui.map { it.id }.distinctUntilChanged()) { ids, id ->
            ids.filter { it != id }
        }
        .stateIn(scope, SharingStarted.Eagerly, emptyList<String>())

    /** Every task whose view you've switched away from, kept alive and restored on return. */
    private val parked = mutableMapOf<String, Parked>()
    private val parkedJobs = mutableMapOf<String, Job>()

    // Read once at construction, so a later change to the flag is not seen here.
    private var parallelOn = parallelFlag()

    private var liveIndex = -1

    // Each source is collected in its own coroutine. MutableStateFlow.update retries on conflict,
    // so concurrent writes to _ui are never lost.
    init {
        scope.launch {
            taskState.collect { task ->
                // Follow only the run this window belongs to.
                val mine = task.runId != null &&
                    (task.runId == _ui.value.runningTaskId || _ui.value.showingFinished)
                if (mine) _ui.update { applyTaskState(it, taskState = task) }
            }
        }
        scope.launch {
            shownTask.collect { (conv, task) ->
                if (task.runId == null) return@collect
                // A parked run counts as settled only if settledTasks maps it to this same
                // conversation; otherwise its state is stashed for that conversation instead of
                // shown.
                val settled = _ui.value.runningTaskId == task.runId ||
                    (task.runId in parked && _ui.value.settledTasks[task.runId] == conv)
                if (settled) _ui.update { applyTaskState(it, taskState = task) }
                else if (task.runId != _ui.value.runningTaskId) stashPending(conv, task)
            }
        }
        scope.launch {
            // screenOpen and activeConversations are sampled when each delta arrives, so a change
            // to them alone does not replay deltas.
            store.changes.collect { applyDelta(it, screenOpen.value, activeConversations.value) }
        }
        scope.launch {
            takeoverStage.collect { stage ->
                _ui.update {
                    // Surrendered latches: once seen, it stays true through later stages and
                    // clears only when the stage returns to None. For example, Surrendered,
                    // Speaking, None gives true, true, then false.
                    val surrendered = it.taskSurrendered || stage is Takeover.Stage.Surrendered
                    val finish = surrendered && stage is Takeover.Stage.None
                    it.copy(
                        takeoverStage = stage,
                        taskSurrendered = surrendered && !finish,
                        finishReleaseHeld = !finish && stage !is Takeover.Stage.None &&
                            !(stage is Takeover.Stage.Speaking && stage.reason == null),
                    )
                }
            }
        }
        scope.launch {
            screenOpen.collect { on -> _ui.update { st -> st.copy(screenOpen = on) } }
        }
        scope.launch {
            sandboxReady.collect { ready -> _ui.update { st -> st.copy(sandboxReady = ready) } }
        }
        scope.launch {
            sharedFiles.collect { files -> _ui.update { st -> st.copy(sharedFiles = files) } }
        }
        scope.launch {
            runNotes.collect { notes -> _ui.update { applyRunNotes(it, notes) } }
        }
        scope.launch {
            activities.collect { list -> _ui.update { applyActivity(it, list) } }
        }
        scope.launch {
            steers.collect { steered -> _ui.update { st -> applySteers(st, steered) } }
        }
        scope.launch {
            activeConversations.collect { live -> _ui.update { st -> st.copy(activeConversations = live) } }
        }
        scope.launch { summarizing.collect { ids -> _ui.update { applySummarizing(it, ids) } } }
    }

    private val held = mutableListOf<SteerNote>()

}
