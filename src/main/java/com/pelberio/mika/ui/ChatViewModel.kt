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
import kotlin.Pair
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.CoroutineContext

class ChatViewModel(
    private val scope: CoroutineScope,
    private val takeoverStage: StateFlow<Takeover.Stage>,
    private val actions: TaskActions,
    private val store: ConversationStore,
    private val serviceBusy: StateFlow<Boolean>,
    private val appLabel: (packageName: String) -> String?,
    private val screenOpen: StateFlow<Boolean>,
    private val endedRunId: StateFlow<String>,
    private val liveRunId: (filePath: String) -> String?,
    private val endedRunIds: StateFlow<Map<String, String>>,
    private val parallelFlag: () -> Boolean,
    private val shownTask: StateFlow<Pair<String, TaskState>>,
    private val activeConversations: StateFlow<List<String>>,
    private val runGoal: (runId: String) -> String,
    private val runState: (runId: String) -> StateFlow<TaskState?>,
    private val runNotes: StateFlow<Map<String, RunNotes>>,
    private val learning: LearningActions,
    private val memoryItems: StateFlow<List<MemoryItem>>,
    private val sandboxReady: StateFlow<Boolean>,
    private val sharedFiles: StateFlow<List<SharedFile>>,
    private val importAttachments: suspend (String, List<String>) -> ImportResult,
    private val describeAttachments: suspend (List<String>) -> List<PendingAttachment>,
    private val toolLabels: ToolLabels,
    private val activities: StateFlow<List<RunEvent.Activity>>,
    private val steers: StateFlow<List<SteerNote>>,
    private val summarizing: StateFlow<Set<String>>,
    private val clock: () -> Long,
    private val deletionImpact: (String) -> DeleteImpact,
    private val removeConversation: suspend (String) -> Unit,
    private val keptPage: StateFlow<KeptPage>,
    private val closeKept: () -> Unit,
    private val branchWorkspace: BranchWorkspace,
    private val branchTitle: (String) -> String,
    private val io: CoroutineContext,
) {

    /**
     * A finished run's exchange held back during the linger, with the two flags
     * recorded for it.
     */
    private class Parked(val exchange: Exchange, val screenSeen: Boolean, val pipClosed: Boolean = false)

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

    val otherRunning: StateFlow<List<String>> = MutableStateFlow<List<String>>(emptyList())

    /** Finished exchanges held back during the linger, keyed by conversation. */
    private val parked: MutableMap<String, Parked> = mutableMapOf()
    // Keyed by conversation, the same way as parked.
    private val parkedJobs: MutableMap<String, Job> = mutableMapOf()

    private var parallelOn: Boolean = false
    private var liveIndex: Int = 0
    private val held: MutableList<SteerNote> = mutableListOf()

    companion object {
        // Length of the linger in milliseconds: 3000 ms, so a finished exchange is held back for
        // three seconds.
        const val DONE_LINGER_MS = 3000L
    }
}
