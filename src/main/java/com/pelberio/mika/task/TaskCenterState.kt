package com.pelberio.mika.task

import android.graphics.Bitmap
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.takeover.Takeover
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The app-wide view of the task runs, held by MikaApp and written by [TaskService]. The Java side reads
 * [runs] by reflection (`getTaskState().getRuns().getValue()`). Besides the list of runs it follows the
 * run on show ([shownRun]): its state, takeover stage, frames, steers, shared files and activities.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TaskCenterState {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal val _runs = MutableStateFlow<List<TaskRun>>(emptyList())
    val runs: StateFlow<List<TaskRun>> = _runs.asStateFlow()

    internal val _activeConversations = MutableStateFlow<List<String>>(emptyList())
    val activeConversations: StateFlow<List<String>> = _activeConversations.asStateFlow()

    internal val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** The conversation of the latest run begun. */
    internal val _conversationId = MutableStateFlow<String?>(null)
    val conversationId: StateFlow<String?> = _conversationId.asStateFlow()

    /** The state of the run on show; it keeps the last value once that run is gone. */
    internal val _state = MutableStateFlow<TaskState>(TaskState.Idle)
    val state: StateFlow<TaskState> = _state.asStateFlow()

    internal val _summarizing = MutableStateFlow<Set<String>>(emptySet())
    val summarizing: StateFlow<Set<String>> = _summarizing.asStateFlow()

    internal val _parallelLimit = MutableStateFlow(ParallelLimit(1, null))
    val parallelLimit: StateFlow<ParallelLimit> = _parallelLimit.asStateFlow()

    /** The run id of the latest ended run, and per conversation. */
    internal val _endedRunId = MutableStateFlow<String?>(null)
    val endedRunId: StateFlow<String?> = _endedRunId.asStateFlow()
    internal val _endedRunIds = MutableStateFlow<Map<String, String>>(emptyMap())
    val endedRunIds: StateFlow<Map<String, String>> = _endedRunIds.asStateFlow()

    /** Set once a second display could not be made; parallel runs then stay off for this process. */
    @Volatile
    var secondDisplayFailed: Boolean = false
        private set

    fun markSecondDisplayFailed() {
        secondDisplayFailed = true
    }

    private val shown = MutableStateFlow<TaskRun?>(null)

    /** The run the UI, notifications and unaddressed actions follow. */
    var shownRun: TaskRun?
        get() = shown.value
        set(value) {
            shown.value = value
        }

    /** The shown run's conversation with its state. */
    val shownTask: StateFlow<Pair<String, TaskState>?> =
        follow(null) { run -> run.state.map { run.conversationId to it } }

    val takeoverStage: StateFlow<Takeover.Stage> = follow(Takeover.Stage.None) { it.takeoverStage }
    val frames: StateFlow<Bitmap?> = follow(null) { it.frames }
    val steers: StateFlow<List<SteerNote>> = follow(emptyList()) { it.steers }
    val sharedFiles: StateFlow<List<SharedFile>> = follow(emptyList()) { it.sharedFiles }
    val activities: StateFlow<List<RunEvent.Activity>> = follow(emptyList()) { it.activities }

    init {
        // The shown run's state is copied, so the last state stays readable after the run has gone.
        scope.launch { shown.flatMapLatest { it?.state ?: flowOf() }.collect { _state.value = it } }
    }

    private fun <T> follow(none: T, of: (TaskRun) -> Flow<T>): StateFlow<T> =
        shown.flatMapLatest { run -> run?.let(of) ?: flowOf(none) }.stateIn(scope, SharingStarted.Eagerly, none)

    /** The live run of [conversationId]. */
    fun run(conversationId: String): TaskRun? = runs.value.lastOrNull { it.conversationId == conversationId }

    /** Puts the live run of [conversationId] on show. */
    fun show(conversationId: String) {
        run(conversationId)?.let { shownRun = it }
    }
}
