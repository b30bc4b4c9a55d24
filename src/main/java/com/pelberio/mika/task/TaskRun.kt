package com.pelberio.mika.task

import android.graphics.Bitmap
import android.os.DeadObjectException
import android.os.Process
import android.view.Display
import android.view.accessibility.AccessibilityWindowInfo
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.shell.IMikaShell
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.JudgedOutcome
import com.pelberio.mika.core.agent.RunOutcome
import com.pelberio.mika.core.agent.StopSummary
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.ui.ToolLabels
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunInput
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.takeover.Takeover
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One task run, held by [TaskService] through [TaskCenter]: its goal and conversation, its state and
 * takeover stage, the messages the user sends into it, and the marks the service sets as it starts
 * and ends it. The Java side reads a run by reflection: the declared fields [mcpExternalId] and
 * [gate], [key], [state], [takeover] (`getWaitKey`), [takeoverStage], [resume], [userOnPage] and
 * [steerRemote]; those names stay.
 */
class TaskRun(
    val conversationId: String,
    val goal: String,
    internal val service: TaskService,
    internal val scope: CoroutineScope,
    /** Notification slot; ids of this run's notices are spaced by it. */
    val slot: Int,
    /** Whether parallel runs were on when this run was made. */
    internal val parallel: Boolean,
) {
    val key: String = UUID.randomUUID().toString()
    val runId: RunId = RunId(key)

    internal val _state = MutableStateFlow<TaskState>(TaskState.Idle)
    val state: StateFlow<TaskState> = _state.asStateFlow()

    internal val _takeoverStage = MutableStateFlow(Takeover.Stage.None)
    val takeoverStage: StateFlow<Takeover.Stage> = _takeoverStage.asStateFlow()

    /** The run's takeover, once its phone side is up. */
    @Volatile
    var takeover: Takeover? = null

    /** The latest screen frame of the run, null while there is none to show. */
    internal val _frames = MutableStateFlow<Bitmap?>(null)
    val frames: StateFlow<Bitmap?> = _frames.asStateFlow()

    /** The display the run acts on; -1 while it has none. */
    internal val _displayId = MutableStateFlow(-1)
    val displayId: StateFlow<Int> = _displayId.asStateFlow()

    /** Whether the run's web page is open for the user to watch. */
    internal val _webOpen = MutableStateFlow(false)
    val webOpen: StateFlow<Boolean> = _webOpen.asStateFlow()

    private val _steers = MutableStateFlow<List<SteerNote>>(emptyList())
    val steers: StateFlow<List<SteerNote>> = _steers.asStateFlow()

    private val _sharedFiles = MutableStateFlow<List<SharedFile>>(emptyList())
    val sharedFiles: StateFlow<List<SharedFile>> = _sharedFiles.asStateFlow()

    internal val _activities = MutableStateFlow<List<RunEvent.Activity>>(emptyList())
    val activities: StateFlow<List<RunEvent.Activity>> = _activities.asStateFlow()

    /** Where user input for the running loop goes; the steers the loop takes are joined. */
    val inbox = RunInbox().also { it.onTaken = ::joined }

    /** Whether the screen is locked, and whether the shell answers; the phone side keeps them current. */
    internal val locked = MutableStateFlow(false)
    internal val shellUp = MutableStateFlow(true)

    /** The run's pause gate. */
    val gate: TaskGate = TaskGate(locked, shellUp, { taskGate(phone) })

    /** The phone side, once the run has one. */
    @Volatile
    internal var phone: PhoneSide? = null

    // Remote tasks are matched by this id (the Java bridge reads it with getDeclaredField).
    @Volatile
    var mcpExternalId: String? = null

    var provenance: RunProvenance = RunProvenance(RunOrigin.Ui, Attendance.Reachable)
    var channelPeer: ChannelPeer? = null
    var channelMessageId: String? = null
    var triggerWindowKey: String? = null
    var triggerActionGoal: String? = null
    var triggerThreadId: String? = null

    /** A trigger's read-only condition check rather than a task of its own. */
    val conditionCheck: Boolean get() = triggerWindowKey != null && triggerActionGoal != null

    @Volatile
    var job: Job? = null

    @Volatile
    var shellDied: Boolean = false

    /** The wake lock lease this run holds for the one that starts in its place. */
    @Volatile
    var wakeHandoff: WakeLockPort? = null

    /** The app whose sound could not be muted, while the run may make sound. */
    @Volatile
    var muteFailedFor: String? = null

    /** When the result was ready, for the delivery log; 0 while not. */
    @Volatile
    var resultReadyAtMs: Long = 0L

    /** The skill groups the run used. */
    val usedGroups: MutableList<String> = mutableListOf()

    /** Where learning after the run goes on; it outlives the run's own job. */
    val learningScope: CoroutineScope get() = com.pelberio.mika.memory.MemoryRuntime.of(service).scope

    /** Whether the run is learned from after it ends: a trigger's condition check is no task of its own. */
    val canLearn: Boolean get() = !conditionCheck

    /**
     * How far the run got, judged by how it [end]ed: a success is done, with its note. Nothing in
     * the app judges a run partial or not possible, so no other end is judged.
     */
    @Suppress("UNUSED_PARAMETER")
    fun settleOutcome(end: TaskState, store: ConversationStore): JudgedOutcome? =
        (end as? TaskState.Succeeded)?.let { JudgedOutcome(RunOutcome.Done, it.note) }

    /** Learning after the run is over: the models bound for its aftermath are let go. */
    fun finishLearning() = TaskEnvironment.of(service).releaseAftermath(conversationId)

    private val interrupted = mutableListOf<String>()
    private val finished = mutableListOf<String>()
    @Volatile private var handoffUnconsumed = false

    /** Sets the run's state. */
    internal fun publish(state: TaskState) {
        if (!TaskService.isActive(state) && state != TaskState.Idle) service.markEnded(this)
        _state.value = state
        service.refreshNotifications(this)
    }

    /** Puts this run on show in the app's task state. */
    fun show() {
        service.taskState.shownRun = this
    }

    /** Marks the run as waiting in line at [position] (from 1). */
    fun queue(position: Int) {
        publish(TaskState.Held(GateReason.queued(tr(R.string.task_queue_position, position))))
    }

    /** The run has left the queue and is about to act. */
    fun dequeue() {
        if ((state.value as? TaskState.Held)?.reason?.code == "queued") publish(TaskState.Idle)
    }

    /** The state notices show, or null once the run has ended. */
    fun shownState(): TaskState? = state.value.takeIf { TaskService.isActive(it) }

    /** A message the user sent into the run from the chat, kept under [messageId]. */
    fun steer(text: String, messageId: String = UUID.randomUUID().toString(), remote: Boolean = false) {
        _steers.update { it + SteerNote(messageId, text, SteerState.Pending, remote = remote) }
        inbox.send(RunInput.Steer(text))
    }

    /** A message from a remote caller; returns its id, or null when the run takes no more input. */
    fun steerRemote(text: String): String? {
        if (!TaskService.isActive(state.value)) return null
        return UUID.randomUUID().toString().also { steer(text, it, remote = true) }
    }

    /** Takes back a steer the run has not read; one already handed to the loop stays. */
    fun withdrawSteer(messageId: String): Boolean {
        val note = steers.value.firstOrNull { it.id == messageId } ?: return false
        if (note.state != SteerState.Pending || !inbox.withdraw(note.text)) return false
        _steers.update { list -> list.map { if (it.id == messageId) it.copy(state = SteerState.Withdrawn) else it } }
        return true
    }

    /** Marks the steers the loop took, matched by text oldest first, as joined. */
    private fun joined(texts: List<String>) {
        _steers.update { list ->
            val left = texts.toMutableList()
            list.map { if (it.state == SteerState.Pending && left.remove(it.text)) it.copy(state = SteerState.Joined) else it }
        }
    }

    /** The steers the run read, as text. */
    fun joinedSteers(): List<String> = steers.value.filter { it.state == SteerState.Joined }.map { it.text }
    fun joinedInterrupted(): List<String> = synchronized(interrupted) { interrupted.toList() }
    fun joinedFinished(): List<String> = synchronized(finished) { finished.toList() }

    /** The unsent text of steers the run never read, for the stop summary. */
    fun draftText(): String? =
        steers.value.filter { it.state.unconsumed }.joinToString("\n") { it.text }.ifBlank { null }

    /** Whether a stopped run left anything to summarise. */
    fun hasStopMaterial(draft: String?): Boolean =
        !draft.isNullOrBlank() || steers.value.isNotEmpty() || usedGroups.isNotEmpty()

    /** Answers the run's open question; [tooLate] runs when the run no longer waits for one. */
    fun answer(text: String, tooLate: () -> Unit) {
        if (state.value !is TaskState.WaitingInput) {
            tooLate()
            return
        }
        inbox.send(RunInput.Answer(text))
    }

    /** Stops the run: its takeover is withdrawn and its job cancelled, which ends it as Cancelled. */
    fun cancel() {
        takeover?.let { handover -> scope.launch { cancelTakeover(handover) } }
        job?.cancel()
    }

    /** Answers the open confirmation; [key] (its request key) must match when given. */
    fun confirm(choice: ConfirmChoice, key: Int?) {
        val waiting = state.value as? TaskState.WaitingConfirmation ?: return
        if (key != null && key != ConfirmationNotifier.requestKey(waiting)) return
        inbox.send(RunInput.Confirm(choice == ConfirmChoice.Once))
    }

    // The takeover steps; [waitKey] is the wait the button was shown for, so an old card does nothing.
    fun takeOver(waitKey: Int?) = onTakeover { it.handOver(waitKey) }
    fun handBack(waitKey: Int?) = onTakeover { it.handBack(waitKey) }
    fun finishedMyself(waitKey: Int?) = onTakeover { it.finishedMyself(waitKey) }
    fun skip(waitKey: Int?) = onTakeover { it.skip(waitKey) }
    fun putAside(waitKey: Int?) = onTakeover { it.putAside(waitKey) }

    private fun onTakeover(step: suspend (Takeover) -> Boolean) {
        val handover = takeover ?: return
        scope.launch { step(handover) }
    }

    /** The user stepped onto the run's page: the run holds at its next gate. */
    fun userOnPage() {
        gate.onUserOnPage()
    }

    /** Lets a held run go on. */
    fun resume() {
        gate.resume()
    }

    /** Marks whether a wake handoff was left unused when the run went away. */
    fun handoffUnconsumed(value: Boolean) {
        handoffUnconsumed = value
    }

    fun clearTakeoverStage() {
        _takeoverStage.value = Takeover.Stage.None
    }

    /** Ends the run in [terminal]: unread steers are dropped, and the inbox closes. */
    fun end(terminal: TaskState) {
        _steers.update { list -> list.map { if (it.state.unconsumed) it.copy(state = SteerState.Cancelled) else it } }
        inbox.cancel()
        _frames.value = null
        service.markEnded(this)
        _state.value = terminal
    }

    /** Adds a file the run shared into the chat. */
    fun addShared(file: SharedFile) {
        _sharedFiles.update { it + file }
    }

    /** The activities the run reported, in order; read under its own lock. */
    val activityLog: MutableList<RunEvent.Activity> = mutableListOf()

    /** The recovery ledger this run notes its phone changes in. */
    val recovery: TaskRecovery get() = (service.application as TaskRecovery.Owner).taskRecovery

    /** Where the run's learned routes are kept. */
    internal val routeStore: com.pelberio.mika.replay.FileRouteStore
        get() = (service.application as com.pelberio.mika.replay.FileRouteStore.Owner).routes

    /**
     * What the run did before it was stopped, for the stopped turn: written by the light model
     * (the main one as fallback) from the run's record and the unsent [draft], or plainly without
     * a model. Null when the run did nothing worth telling.
     */
    suspend fun stopSummary(draft: String?): String? {
        val events = withContext(Dispatchers.IO) { RunStore(service).events(runId.value) }
        if (!StopSummary.worthSaying(events, draft)) return null
        val providers = (service.application as com.pelberio.mika.MikaApp).providers
        val main = providers.modelFor(ModelRole.Main)
        val writer = providers.modelFor(ModelRole.Light) ?: main
        val label = ToolLabelFunction(ToolLabels(knownTools()))
        val appLabel = { pkg: String -> ConfirmationNotifier.appLabel(service, pkg) }
        return writer?.let { StopSummary(it, main).summarize(goal, events, draft, label, appLabel) }
            ?: StopSummary.plain(goal, events, draft, label, appLabel)
    }

    /** The key an app is claimed under: its package, with the user of an app copy. */
    fun claimKey(pkg: String, user: Int?): String = if (user == null) pkg else "$pkg@$user"

    /** Shows the run as waiting for [label]'s app while [block] waits; the state before comes back after. */
    internal suspend fun <T> waitingForApp(label: String, block: suspend () -> T): T {
        val before = state.value
        val held = TaskState.Held(GateReason.queued(tr(R.string.task_waiting_app, label)))
        publish(held)
        try {
            return block()
        } finally {
            if (state.value == held) publish(before)
        }
    }

    /** The takeover in progress, if any. */
    val handoverRef: Takeover? get() = takeover

    /** [userId] when it is another profile than this app's own user (an app copy), else null. */
    fun copyUser(userId: Int): Int? = userId.takeIf { it != Process.myUserHandle().hashCode() }

    /** The title of [packageName]'s window on the main display, null when it shows none. */
    fun mainWindowTitle(a11y: ScreenAccessibility, packageName: String): String? =
        a11y.windowsOn(Display.DEFAULT_DISPLAY)
            .firstOrNull { it.type == AccessibilityWindowInfo.TYPE_APPLICATION && it.root?.packageName?.toString() == packageName }
            ?.title?.toString()?.takeIf { it.isNotBlank() }

    /** What the handover shows for [state]: the body of its notice. */
    fun takeoverMessage(state: TaskState): String = TaskService.describe(state).second

    /** Runs a helper call off the main thread; a failed call gives [fallback], a dead helper marks [shellDied]. */
    suspend fun <T> executeIo(fallback: T, block: () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (e: DeadObjectException) {
            shellDied = true
            fallback
        } catch (e: Exception) {
            fallback
        }
    }

    /** Moves task [taskId] to display [displayId]; true once it is there. */
    suspend fun executeMoveTask(phone: Ref.ObjectRef<PhoneSide?>, taskId: Int, displayId: Int): Boolean {
        val side = phone.element ?: return false
        return executeIo(false) {
            side.shell.exec("am display move-stack $taskId $displayId")
            side.shell.displayOfTask(taskId) == displayId
        }
    }

    /** Moves task [taskId] back onto the run's own display. */
    suspend fun executeMoveBackToAgent(phone: Ref.ObjectRef<PhoneSide?>, taskId: Int): Boolean =
        phone.element?.let { executeMoveBackToAgent(it, taskId) } ?: false

    /**
     * The run's phone: the helper [shell], the agent [display], the [screen] read on it, the
     * accessibility service [a11y] behind it and the [audio] of the apps it opens.
     */
    class PhoneSide(
        val shell: IMikaShell,
        val display: LazyDisplay,
        val screen: AndroidScreen,
        val a11y: ScreenAccessibility,
        val audio: AudioMute,
    )

    /** What learning after the run reads: the run's record. */
    class LearnKit(val runStore: RunStore?)

    companion object {
        /** Why a run waits for a display of its own. */
        val WAITING_DISPLAY: String get() = tr(R.string.task_waiting_display)

        /** Moves task [taskId] back onto [phone]'s agent display; false without one. */
        suspend fun executeMoveBackToAgent(phone: PhoneSide, taskId: Int): Boolean {
            val display = phone.display.current ?: return false
            return withContext(Dispatchers.IO) {
                runCatching {
                    phone.shell.exec("am display move-stack $taskId ${display.displayId}")
                    phone.shell.displayOfTask(taskId) == display.displayId
                }.getOrDefault(false)
            }
        }
    }
}
