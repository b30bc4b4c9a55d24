package com.pelberio.mika.task

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.bridge.PhonePersonaConnection
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.ConversationTitler
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelInteraction
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.DeliveryState
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.trigger.ConditionOutcome
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.takeover.TakeoverActivity
import com.pelberio.mika.takeover.TakeoverQueue
import com.pelberio.mika.ui.ScreenCopy
import com.pelberio.mika.ui.StatusCopy
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * Runs the agent loop as a foreground service, so the work outlives the Activity. One [TaskRun]
 * per conversation; several may be held at once, each with its own notification ids.
 *
 * Cancelling (ACTION_CANCEL, addressed by run) stops only that run, and an answer reaches the run
 * that asked.
 */
class TaskService : Service() {

    internal val taskState: TaskCenterState get() = (application as MikaApp).taskState

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val outbox: com.pelberio.mika.core.run.Outbox
        get() = (application as MikaApp).outbox
    private val keeper: PageKeeper
        get() = (application as MikaApp).pageKeeper

    // The one registry of runs; [freeSlot] mints a slot from the runs it holds.
    internal val center: TaskCenter<TaskRun> by lazy {
        // A new run takes the lowest free slot and reads the parallel flag as set by the latest
        // begin().
        TaskCenter<TaskRun>(
            ::limit,
            TaskRun::conversationId,
            TaskRun::key,
            (application as MikaApp).runStore,
            (application as MikaApp).resourceScheduler,
            { conversation, goal -> TaskRun(conversation, goal, this, scope, freeSlot(), parallel) },
        )
    }
    /**
     * One lock for the clipboard across runs.
     */
    internal val clipLock: ReentrantLock get() = center.clipLock
    /**
     * One takeover queue shared by all runs.
     */
    internal val takeoverQueue: TakeoverQueue get() = center.takeoverQueue

    /**
     * One shared wake lock serves every run.
     */
    internal val wakeLock: SharedWakeLock by lazy { SharedWakeLock(ScreenWakeLock(this)) }

    // When parallel is on this decides how many runs may act, so it is measured afresh on every
    // call: the second display can fail at any time. [TaskCenter] only reads the number.
    private fun limit(): ParallelLimit {
        // With parallel off, exactly one run may act, whatever the device could do.
        if (!parallel) return ParallelLimit(1, null)
        val low = getSystemService(ActivityManager::class.java)!!.isLowRamDevice
        val cap = FeatureFlags.get(this).parallelMax()
        val fresh = ParallelCapability.detect(Build.VERSION.SDK_INT, low, cap, taskState.secondDisplayFailed)
        taskState._parallelLimit.value = fresh
        return fresh
    }

    // The lowest slot no run holds.
    private fun freeSlot(): Int {
        val used = center.runs().map { it.slot }.toSet()
        // The first slot number no run holds. For example, with slots {0, 2} taken this returns 1,
        // and with none taken it returns 0. Slots are reused as runs end, so their id blocks are
        // reused too.
        return generateSequence(0) { it + 1 }.first { it !in used }
    }

    /**
     * Reserves the package for runKey while stillUsed holds.
     */
    internal fun reservePackage(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean =
        center.reserve(pkg, runKey, stillUsed)
    /**
     * Checks whether the app is free without reserving it.
     */
    internal fun packageFree(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean =
        center.appFree(pkg, runKey, stillUsed)
    /**
     * Waits up to timeoutMs for the app to become free.
     */
    internal suspend fun awaitPackage(pkg: String, runKey: String, timeoutMs: Long, free: suspend () -> Boolean): AppWait =
        center.awaitApp(pkg, runKey, timeoutMs, free)

    /** Starts a turn now, or parks it behind the turn already under way here. */
    internal fun deferMessage(threadId: String, text: String) {
        if (center.deferOrStart(threadId, text)) start(this, text, conversationId = threadId)
    }

    // This service's own channel for the runs it holds: deliveries become notifications.
    private val localChannel: Channel by lazy {
        LocalChannel { delivery, mayPublish ->
            if (!mayPublish()) SendOutcome.Ignored
            else notifyDelivery(this, delivery, nextResultId())
        }
    }

    private fun channelFor(peer: ChannelPeer): Channel {
        // "local" is this service's own notification channel. Any other id must be known to the
        // app's channel list, or the call throws.
        if (peer.channelId == "local") return localChannel
        return (application as MikaApp).wechat.channelFor(peer.channelId)
            ?: error("unknown channel ${peer.channelId}")
    }

    private fun acknowledgeChannel(peer: ChannelPeer?, messageId: String?) {
        if (peer != null && messageId != null) channelFor(peer).acknowledge(messageId)
    }

    private fun acceptChannel(run: TaskRun) {
        val peer = run.channelPeer ?: return
        // UNDISPATCHED starts the delivery on the calling thread up to its first suspension, so it
        // begins before begin() goes on.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            outbox.deliver(
                channelFor(peer),
                peer,
                com.pelberio.mika.core.run.Delivery.Notice(
                    "accepted:${run.key}",
                    peer.threadId,
                    tr(R.string.channel_task_accepted),
                ),
            )
        }
    }

    /**
     * A handle to the channel a turn on [threadId] talks through: the phone's own channel unless
     * [source] names another.
     */
    internal fun interaction(threadId: String, source: ChannelPeer? = null): ChannelInteraction {
        // Without a source, replies go to the phone's owner on the local channel, in this thread.
        val peer = source ?: ChannelPeer("local", "phone-owner", threadId)
        return ChannelInteraction(outbox, channelFor(peer), peer)
    }

    // Whether another running run holds a display.
    internal fun otherRunHasDisplay(run: TaskRun): Boolean =
        center.running().any { it != run && it.displayId.value >= 0 }

    /** Does any run dispatch actions right now. */
    internal fun hasActiveRuns(): Boolean = center.running().isNotEmpty()

    /** Is a run waiting behind whatever is running. */
    internal fun hasQueuedRuns(): Boolean = center.queued().isNotEmpty()

    /**
     * The conversation list follows the run list.
     */
    private fun publishRuns() {
        val runs = center.runs()
        taskState._runs.value = runs
        taskState._activeConversations.value = runs.map { it.conversationId }
    }

    /**
     * Notification ids are spaced by slot so runs never share one. For example, slot 0 gets
     * progress 1 and attention 3, and slot 2 gets progress 201 and attention 203.
     */
    private fun id(base: Int, run: TaskRun) = base + run.slot * SLOT_STRIDE

    private val notifyLock = Any()
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before any notification, including the foreground one, is posted.
        ensureChannels(this)
        // The kept page changes while nothing is running, so the notifications follow it here.
        scope.launch {
            var had = false
            // The keeper's flow holds its current page, so collection first delivers the starting
            // value.
            keeper.page.collect { page: KeptPage? ->
                // The first null is the starting value, not a page that closed.
                if (page != null) had = true else if (!had) return@collect
                onKeptPage(page)
            }
        }
        // Runs left unfinished by a process that died are settled here.
        (application as com.pelberio.mika.MikaApp).runRecovery.recover(
            center.runs().map { com.pelberio.mika.core.run.RunId(it.key) }.toSet(),
        )
    }

    // -1 marks an intent without the extra.
    private fun waitKeyOf(intent: Intent): Int? =
        intent.getIntExtra(EXTRA_WAIT_KEY, -1).takeIf { it >= 0 }

    // startId of the most recent start. stopSelf(startId) refuses when a newer start is pending,
    // where a bare stopSelf() would kill a service that is still working.
    @Volatile private var lastStartId = 0

    // Which run holds the foreground. It changes hands as runs finish and start, so the service
    // stays foreground while any run is active.
    @Volatile private var foreground: TaskRun? = null

    // Read from the background thread that runs the loop.
    @Volatile private var parallel = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A plain start or a trigger start opens the activity from PhonePersonaConnection instead
        // of beginning a run here. The service then stops at once by this startId unless a run is
        // already busy. lastStartId is not updated for these intents.
        if (intent?.action in setOf(ACTION_START, ACTION_START_TRIGGER) && intent?.hasExtra(EXTRA_MESSAGE_ID) != true) {
            startActivity(PhonePersonaConnection.openIntent(this))
            if (!taskState._busy.value) stopSelf(startId)
            return START_NOT_STICKY
        }
        lastStartId = startId

        // Intents that name a run act on that run; the rest act on the one shown.
        val run = if (intent?.hasExtra(EXTRA_RUN) == true) {
            intent.getStringExtra(EXTRA_RUN)?.let { center.byKey(it) }
        } else taskState.shownRun

        if (intent != null) when (intent.action) {
            ACTION_START -> begin(
                intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                intent.getStringExtra(EXTRA_CONVERSATION),
                messageId = intent.getStringExtra(EXTRA_MESSAGE_ID),
            )
            ACTION_START_CHANNEL -> {
                val peer = ChannelPeer(
                    intent.getStringExtra(EXTRA_CHANNEL_ID).orEmpty(),
                    intent.getStringExtra(EXTRA_PEER_ID).orEmpty(),
                    intent.getStringExtra(EXTRA_CONVERSATION).orEmpty(),
                )
                begin(
                    intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                    peer.threadId,
                    RunProvenance(RunOrigin.Channel, Attendance.Reachable),
                    channelPeer = peer,
                    channelMessageId = intent.getStringExtra(EXTRA_CHANNEL_MESSAGE_ID),
                )
            }
            ACTION_START_TRIGGER -> begin(
                // A trigger runs unattended, so it takes the queue rather than preempting
                // whatever the phone is doing.
                intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                intent.getStringExtra(EXTRA_CONVERSATION),
                RunProvenance(RunOrigin.Trigger, Attendance.Unattended),
                triggerKey = intent.getStringExtra(EXTRA_TRIGGER_KEY),
                triggerActionGoal = intent.getStringExtra(EXTRA_TRIGGER_ACTION),
                triggerThreadId = intent.getStringExtra(EXTRA_TRIGGER_THREAD),
            )
            ACTION_START_MCP -> {
                val externalId = intent.getStringExtra(EXTRA_MCP_ID)
                // A remote start begins a run only when it has an id and remoteTasks.claimStart
                // accepts it. Otherwise the intent is dropped.
                if (externalId != null && (application as MikaApp).remoteTasks.claimStart(externalId)) {
                    begin(
                        intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                        intent.getStringExtra(EXTRA_CONVERSATION),
                        RunProvenance(
                            RunOrigin.Mcp,
                            Attendance.entries.firstOrNull { it.name == intent.getStringExtra(EXTRA_ATTENDANCE) }
                                ?: Attendance.Unattended,
                        ),
                        mcpExternalId = externalId,
                    )
                }
            }
            ACTION_CANCEL_MCP -> intent.getStringExtra(EXTRA_MCP_ID)?.let { externalId ->
                center.runs().find { it.mcpExternalId == externalId }?.let { target ->
                    if (center.cancelIfQueued(target)) cancelQueued(target) else target.cancel()
                }
            }
            ACTION_CLOSE_KEPT_PAGE -> keeper.close(KeptPageClose.User)
            // A run still in the queue is settled here; a running one cancels itself.
            ACTION_CANCEL -> if (run != null && center.cancelIfQueued(run)) cancelQueued(run) else run?.cancel()
            ACTION_ANSWER -> {
                // The reply arrives two ways: RemoteInput (the "Reply" box) or a quick answer
                // button. Both say which run they were for.
                val remote = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_REPLY)?.toString()
                // The RemoteInput text wins over EXTRA_ANSWER. The answer is trimmed, and a blank
                // one is ignored. A late answer reaches answerTooLate through the run.
                val answer = remote ?: intent.getStringExtra(EXTRA_ANSWER)
                if (!answer.isNullOrBlank() && run != null) run.answer(answer.trim(), ::answerTooLate)
            }
            ACTION_APPROVE, ACTION_DECLINE -> {
                // The key names the request the tap was about, so a late tap cannot approve the
                // next one.
                val key = intent.takeIf { it.hasExtra("confirmation_request") }
                    ?.getIntExtra("confirmation_request", 0)
                run?.confirm(
                    if (intent.action == ACTION_APPROVE) ConfirmChoice.Once else ConfirmChoice.Deny,
                    key,
                )
            }
            ACTION_TAKE_OVER -> run?.takeOver(waitKeyOf(intent))
            ACTION_RESUME -> run?.resume()
            ACTION_HAND_BACK -> run?.handBack(waitKeyOf(intent))
            ACTION_FINISHED_MYSELF -> run?.finishedMyself(waitKeyOf(intent))
            ACTION_SKIP -> run?.skip(waitKeyOf(intent))
            ACTION_PUT_ASIDE -> run?.putAside(waitKeyOf(intent))
        }

        // Each start stops itself by its own id, and only while nothing is busy and no page is kept.
        if (!taskState._busy.value && keeper.page.value == null) stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun begin(
        newGoal: String,
        requestedConversation: String?,
        provenance: RunProvenance = RunProvenance(),
        triggerKey: String? = null,
        triggerActionGoal: String? = null,
        triggerThreadId: String? = null,
        mcpExternalId: String? = null,
        messageId: String? = null,
        channelPeer: ChannelPeer? = null,
        channelMessageId: String? = null,
    ) {
        // The flag is read afresh on each begin, so a change applies from the next start.
        parallel = FeatureFlags.get(this).speedFlags().parallelTasks
        // In a conversation that is working right now, a new message from the UI steers the run
        // already there rather than starting a second one.
        requestedConversation?.let { threadId ->
            val debt = center.byConversation(threadId)
            if (debt != null && provenance.origin == RunOrigin.Ui) {
                if (messageId != null) debt.steer(newGoal, messageId) else debt.steer(newGoal)
                keepForeground()
                return
            }
        }
        // A message with an id waits behind the turn already running in its thread.
        if (messageId != null && requestedConversation != null) {
            deferMessage(requestedConversation, newGoal)
            keepForeground()
            return
        }
        // A repeated window key keeps a trigger from running the same window twice.
        triggerKey?.let { k ->
            if (center.runs().any { it.triggerWindowKey == k && it.conditionCheck == (triggerActionGoal != null) }) {
                keepForeground()
                return
            }
        }
        val store = ConversationStore.shared(this)
        val conversationId = requestedConversation ?: store.newConversation()
        // Trigger, remote and channel runs start in plan mode; UI runs do not.
        val planMode = provenance.origin == RunOrigin.Trigger || provenance.origin == RunOrigin.Mcp || provenance.origin == RunOrigin.Channel
        // A duplicate channel message is only acknowledged. A conversation already running just
        // refreshes the foreground notice. A queued or started run is named, configured and
        // published below.
        when (val started = center.tryStart(conversationId, newGoal, planMode, channelPeer, channelMessageId)) {
            com.pelberio.mika.task.StartResult.DuplicateChannelMessage -> acknowledgeChannel(channelPeer, channelMessageId)
            com.pelberio.mika.task.StartResult.AlreadyRunningInConversation -> keepForeground()
            is StartResult.Queued -> {
                nameConversation(store, conversationId, newGoal, provenance)
                val run = started.run.apply {
                    this.provenance = provenance
                    triggerWindowKey = triggerKey
                    this.triggerActionGoal = triggerActionGoal
                    this.triggerThreadId = triggerThreadId
                    // The stored row carries the window key too, so a second poll round finds it.
                    if (triggerKey != null) {
                        // The stored row is rewritten only if it already exists.
                        center.store.get(com.pelberio.mika.core.run.RunId(key))?.let {
                            center.store.save(it.copy(triggerWindowKey = triggerKey))
                        }
                    }
                    // These fields are set before acceptChannel and the publish, so observers see
                    // the channel peer and remote id.
                    this.mcpExternalId = mcpExternalId
                    this.channelPeer = channelPeer
                    this.channelMessageId = channelMessageId
                }
                acceptChannel(run)
                acknowledgeChannel(channelPeer, channelMessageId)
                // busy must be true here: stopSelf only happens while it is false.
                taskState._busy.value = true
                taskState._conversationId.value = conversationId
                publishRuns()
                // A queued run is shown only when nothing runs in its conversation. Otherwise it
                // would replace the view of that conversation's working run.
                if (center.running().none { it != run && it.conversationId == conversationId }) run.show()
                run.queue(started.position)
                keepForeground()
            }
            is StartResult.Started -> {
                nameConversation(store, conversationId, newGoal, provenance)
                taskState._busy.value = true
                taskState._conversationId.value = conversationId
                val run = started.run.apply {
                    this.provenance = provenance
                    triggerWindowKey = triggerKey
                    this.triggerActionGoal = triggerActionGoal
                    this.triggerThreadId = triggerThreadId
                    if (triggerKey != null) {
                        center.store.get(com.pelberio.mika.core.run.RunId(key))?.let {
                            center.store.save(it.copy(triggerWindowKey = triggerKey))
                        }
                    }
                    this.mcpExternalId = mcpExternalId
                    this.channelPeer = channelPeer
                    this.channelMessageId = channelMessageId
                }
                acceptChannel(run)
                acknowledgeChannel(channelPeer, channelMessageId)
                publishRuns()
                run.show()
                // A foreground run that is still running keeps the foreground.
                val current = foreground
                // The foreground passes to the new run only when no run holds it, this run holds
                // it, or the holder has stopped running. This keeps one foreground notice tied to
                // a live run.
                if (current == null || current == run || current !in center.running()) {
                    foreground = run
                    startInForeground(run, progressNotification(run, run.state.value))
                } else keepForeground()
                launch(run, store)
            }
        }
    }

    // Only conversations a person or a remote caller started get a title.
    private fun nameConversation(
        store: ConversationStore,
        id: String,
        first: String,
        provenance: RunProvenance,
    ) {
        val worthNaming = provenance.origin == RunOrigin.Ui ||
            provenance.origin == RunOrigin.Mcp ||
            provenance.origin == RunOrigin.Channel
        if (!worthNaming) return
        scope.launch(Dispatchers.IO) {
            try {
                val env = TaskEnvironment.of(this@TaskService)
                val session = ModelSession.of(id)
                ConversationTitler.ensure(store, id, first) {
                    listOfNotNull(
                        env.lightModelFactory(this@TaskService, session),
                        env.modelFactory(this@TaskService, session),
                    )
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so the scope can end. Any other failure only leaves the
                // conversation untitled.
                if (error is CancellationException) throw error
            }
        }
    }

    /**
     * Refreshes the foreground notice.
     */
    private fun keepForeground() {
        foreground?.let { startInForeground(it, progressNotification(it, it.state.value)) }
            // No run holds the foreground yet.
            ?: startInForeground(null, preparingNotification())
    }

    private fun launch(run: TaskRun, store: ConversationStore) {
        run.job = scope.launch {
            center.markRunning(run)
            // Every exit of the loop becomes a terminal state. Cancellation becomes Cancelled. A
            // RemoteException marks the shell as dead. An access denial maps its code to a
            // message, with unknown codes reported as unverified. Any other exception becomes a
            // Failed with its message or, when that is null, the class name.
            var terminal = try {
                // A follow-up sees the earlier turns. A bad stored file costs that context rather
                // than the whole run.
                val prior = runCatching { store.turns(run.conversationId) }.getOrDefault(emptyList())
                run.execute(prior.map { withKeptState(it) })
            } catch (_: CancellationException) {
                TaskState.Cancelled
            } catch (_: RemoteException) {
                run.shellDied = true
                TaskState.Failed(SHELL_DIED, FailKind.Environment)
            } catch (e: AppAccessDenied) {
                TaskState.Failed(
                    when (e.code) {
                        "app_blocked" -> tr(R.string.task_app_blocked, e.packageName ?: tr(R.string.task_app_this_app))
                        "app_access_unavailable" -> tr(R.string.task_app_access_unavailable)
                        "app_access_protected" -> tr(R.string.task_app_protected)
                        else -> tr(R.string.task_app_unverified)
                    },
                    FailKind.Environment,
                )
            } catch (e: Exception) {
                TaskState.Failed(tr(R.string.task_error, e.message ?: e::class.simpleName), FailKind.Environment)
            }
            // One rule for every way a shell dies: only a success survives it.
            if (run.shellDied && terminal !is TaskState.Succeeded) {
                terminal = TaskState.Failed(SHELL_DIED, FailKind.Environment)
            }
            // Taken before end(): the draft has to reach the stop summary below.
            val draft = if (terminal == TaskState.Cancelled) run.draftText() else null
            // Only a cancelled run that is not a condition check is summarized, and only when it
            // left material to summarize. The run id is added to _summarizing before end(), so the
            // UI sees the summary pending from the start.
            val stopMaterial = terminal == TaskState.Cancelled && !run.conditionCheck &&
                run.hasStopMaterial(draft)
            val summarizing = run.runId.value.takeIf { stopMaterial }
            // A set of run ids, so several summaries may be pending at once.
            if (summarizing != null) taskState._summarizing.update { it + summarizing }
            val mcpId = run.mcpExternalId
            // The remote caller hears the outcome before end() runs, together with the steers the
            // run received.
            if (mcpId != null) (application as MikaApp).remoteTasks.ended(mcpId, terminal, run.steers.value)
            run.end(terminal)
            if (!run.conditionCheck) recordTurn(
                store, run.conversationId, run.goal, terminal, run.runId.value,
                run.sharedFiles.value, run.joinedSteers(), run.usedGroups,
                run.joinedInterrupted(), run.joinedFinished(),
            )
            if (summarizing != null) summarizeStop(run, summarizing, draft, store)
            // A condition check never records its own turn. Only an error adds a failure turn and
            // notice. It is marked delivered at once, because no result notice is owed for it.
            if (run.conditionCheck) {
                // Condition checks report to the trigger, not to the user's task history.
                val outcome = if (terminal is TaskState.Succeeded) {
                    ConditionOutcome.parse(terminal.answer)
                } else ConditionOutcome.Error(
                    (terminal as? TaskState.Failed)?.reason ?: tr(R.string.task_condition_interrupted),
                )
                TriggerRuntime.checked(
                    this@TaskService,
                    run.triggerWindowKey.orEmpty(),
                    run.triggerActionGoal.orEmpty(),
                    run.triggerThreadId.orEmpty(),
                    outcome,
                )
                if (outcome is ConditionOutcome.Error) {
                    val failure = TaskState.Failed(
                        tr(R.string.task_check_unfinished, outcome.reason),
                        FailKind.Environment,
                    )
                    recordTurn(store, run.conversationId, run.goal, failure, run.runId.value)
                    runCatching { notifyResult(run, failure, "condition:${run.key}") }
                        .onFailure { Log.w(TAG, "condition failure notification failed", it) }
                }
                center.markDelivered(run)
                onRunEnded(run, store)
                return@launch
            }
            val deliveryId = "result:${run.key}"
            // The result is stored before any notice goes out. A result that fails to deliver can
            // then still be found pending.
            center.markResult(run, describe(terminal).second, deliveryId, terminal is TaskState.Succeeded)
            run.clearTakeoverStage()
            // The result notice replaces this run's attention card.
            synchronized(notifyLock) { getSystemService(NotificationManager::class.java)!!.cancel(id(ID_ATTENTION, run)) }
            // The notice goes out first; learning follows it.
            val delivered = kotlin.jvm.internal.Ref.BooleanRef()
            val app = applicationContext
            try {
                RunLearning.launchAfter(
                    run.learningScope,
                    { delivered.element = notifyResult(run, terminal, deliveryId) == DeliveryState.Delivered },
                    {
                        settleAndLearn(run, terminal, store, delivered, app)
                        com.pelberio.mika.knowledge.Knowledge.reflectAndFold(app)
                        com.pelberio.mika.memory.RunProfileRuntime.of(app).scope.launch {
                            com.pelberio.mika.memory.RunProfileRuntime.of(app).recorder.recordAndReflect(run.memoryRuntime())
                        }
                    },
                )
            } catch (e: Throwable) {
                Log.w("MikaTask", "result notification failed", e)
            }
            // Only a delivered result settles the run; otherwise it stays pending.
            if (delivered.element) center.markDelivered(run)
            onRunEnded(run, store)
        }
        // Release the wake handoff once the coroutine can no longer use it, however it ended.
        run.job?.invokeOnCompletion {
            run.wakeHandoff?.release()
            run.wakeHandoff = null
        }
    }

    private fun summarizeStop(run: TaskRun, runId: String, draft: String?, store: ConversationStore) {
        MemoryRuntime.of(this).scope.launch {
            // Runs on the memory scope, so the summary does not depend on this service's scope.
            try {
                val lesson = runCatching { run.stopSummary(draft) }
                    .onFailure { Log.w("MikaTask", "stop summary failed", it) }
                    .getOrNull()
                if (lesson != null) {
                    withContext(Dispatchers.IO) { store.setStopSummary(run.conversationId, runId, lesson) }
                }
            } finally {
                // Same path on every exit, so a failed summary cannot leave the run marked.
                taskState._summarizing.update { it - runId }
            }
        }
    }

    private fun onRunEnded(run: TaskRun, store: ConversationStore) {
        val shownRun = taskState.shownRun
        val wasShown = shownRun == run
        // onEnded returns the runs it moved from the queue to running in this run's place. The
        // wake lease, the shown run and the launches below all act on that list.
        val started = center.onEnded(run)
        // The wake lease passes to the first run that starts in its place, or is released.
        val lease = run.wakeHandoff
        run.wakeHandoff = null
        // The lease goes to the first newly started run. When nothing started, it is released
        // here, so it is never held by a run that has ended.
        if (lease != null) started.firstOrNull()?.let { it.wakeHandoff = lease } ?: lease.release()
        publishRuns()
        if (wasShown) started.firstOrNull { it.conversationId == run.conversationId }?.show()
        // Deferred messages are taken before any begin() below.
        val waiting = center.takeReady()
        // With no runs left, the next step depends on what remains. Waiting messages start new
        // runs and keep the service up. A kept page becomes the foreground. Otherwise the service
        // stops.
        if (center.runs().isEmpty()) {
            if (waiting.isNotEmpty()) {
                waiting.forEach { (conversation, text) -> begin(text, conversation) }
                return
            }
            // A kept page is still open, so its notice becomes the foreground.
            keeper.page.value?.let {
                synchronized(notifyLock) {
                    // The kept notice takes over the foreground before the ended run's progress
                    // notice is removed, so the service is never without a foreground notice.
                    startForeground(ID_KEPT, keptNotification(it))
                    getSystemService(NotificationManager::class.java)!!.cancel(id(ID_PROGRESS, run))
                }
                foreground = null
                // Busy is cleared without stopping, because the kept page holds the service.
                taskState._busy.value = false
                return
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            // This reads the id of the most recent start before clearing busy. If a newer start
            // arrived meanwhile, stopSelf(startId) refuses and the service lives on.
            val startId = lastStartId
            taskState._busy.value = false
            stopSelf(startId)
            return
        }
        // Runs that just started leave the queue before they are launched.
        started.forEach { it.dequeue() }
        // A finished run hands the foreground to another one instead of stopping it.
        if (foreground == run) {
            // A foreground passes only to a running run. When none runs, the ended run's notice
            // stays until it is cancelled below.
            center.running().firstOrNull()?.let {
                foreground = it
                startInForeground(it, progressNotification(it, it.state.value))
            }
        }
        synchronized(notifyLock) { getSystemService(NotificationManager::class.java)!!.cancel(id(ID_PROGRESS, run)) }
        for (next in started) {
            launch(next, store)
            // Each started run gets its progress notice as soon as it launches.
            refreshNotifications(next)
        }
        // Everything still waiting gets its new place in the queue.
        center.queued().forEachIndexed { index, other -> other.queue(index + 1) }
        // Running runs are redrawn so the active count and queue lines stay current.
        center.running().forEach { refreshNotifications(it) }
        for ((conversation, text) in waiting) begin(text, conversation)
    }

    // Settles a run that was cancelled while still in the queue.
    private fun cancelQueued(run: TaskRun) {
        // A queued run is settled without ever running. Its handoff is released, the remote caller
        // is told, and the remaining queue is renumbered.
        run.handoffUnconsumed(true)
        run.mcpExternalId?.let {
            (application as MikaApp).remoteTasks.ended(it, TaskState.Cancelled, run.steers.value)
        }
        run.end(TaskState.Cancelled)
        recordTurn(ConversationStore.shared(this), run.conversationId, run.goal, TaskState.Cancelled, run.runId.value)
        publishRuns()
        center.queued().forEachIndexed { index, other -> other.queue(index + 1) }
    }

    // A page can be closed outside this service, so the foreground state is corrected where the
    // page actually changes.
    internal fun onKeptPage(page: KeptPage?) {
        val manager = getSystemService(NotificationManager::class.java)!!
        synchronized(notifyLock) {
            // The service is idle when it holds no runs. Only an idle, not-busy service stops when
            // its page closes. While runs exist, the kept notice is posted beside their
            // foreground.
            val idle = center.runs().isEmpty()
            if (page == null) {
                manager.cancel(ID_KEPT)
                // A run may still be starting while busy is set, so the service is kept up even
                // when no runs are held.
                if (idle && !taskState._busy.value) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(lastStartId)
                }
            } else if (idle && foreground == null) {
                // The kept page can be all that is left, so it has to become the foreground itself.
                startForeground(ID_KEPT, keptNotification(page))
            } else {
                manager.notify(ID_KEPT, keptNotification(page))
            }
        }
    }

    // The close button comes back to this service, which holds the [PageKeeper]. ACTION_CANCEL
    // would not do: it cancels a run, and there may be none left.
    private fun keptNotification(page: KeptPage): Notification {
        val close = PendingIntent.getService(
            this,
            REQUEST_CLOSE_KEPT,
            Intent(this, TaskService::class.java).setAction(ACTION_CLOSE_KEPT_PAGE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.kept_notif_title))
            .setContentText(page.host)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Counts down to when the page closes.
            .setWhen(page.closesAt)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setContentIntent(openApp(page.conversationId))
            .addAction(Notification.Action.Builder(null, tr(R.string.kept_close), close).build())
            .addAction(Notification.Action.Builder(null, tr(R.string.kept_open_chat), openApp(page.conversationId)).build())
            .build()
    }

    // A turn whose kept page is no longer the one held here is recorded as closed with the app.
    private fun withKeptState(t: Turn): Turn {
        // A turn that already records how its page closed is left alone. So is a turn whose page
        // is still the one kept. Every other kept page is marked closed with the app.
        if (t.keptPage == null || t.keptPageClosed != null) return t
        if (keeper.page.value?.runId == t.runId) return t
        return t.copy(keptPageClosed = KeptPageClose.AppExit.wire)
    }

    // The chat pairs a run's live exchange with its saved turn by this id, so the run sets it before its end shows.
    internal fun markEnded(run: TaskRun) {
        taskState._endedRunId.value = run.runId.value
        taskState._endedRunIds.update { it + (run.conversationId to run.runId.value) }
    }

    private fun recordTurn(
        store: ConversationStore,
        id: String,
        goal: String,
        end: TaskState,
        runId: String? = null,
        files: List<SharedFile> = emptyList(),
        steers: List<String> = emptyList(),
        groups: List<String> = emptyList(),
        interrupted: List<String> = emptyList(),
        finished: List<String> = emptyList(),
    ) {
        // Only terminal states are written. Any other state returns without a turn. A doubtful
        // success is stored as "unverified" with its note and unconfirmed items.
        val turn = when (end) {
            is TaskState.Succeeded ->
                if (end.doubtful) Turn(goal, end.answer, "unverified", end.note, unconfirmed = end.unconfirmed)
                else Turn(goal, end.answer, "succeeded")
            is TaskState.Failed -> Turn(goal, end.reason, "failed")
            TaskState.Cancelled -> Turn(goal, "已取消", "cancelled")
            else -> return
        }
        var t = turn.copy(
            runId = runId, steers = steers, interruptedReplies = interrupted,
            finishedReplies = finished, groups = groups,
        )
        // The kept page of this run, with how it closed.
        runId?.let(keeper::recordFor)?.let { (host, closed) ->
            t = t.copy(keptPage = host, keptPageClosed = closed)
        }
        // A throwable from the store is logged and swallowed here.
        try {
            store.append(id, t, files)
        } catch (e: Throwable) {
            // A failed write must not unwind the caller.
            Log.w(TAG, "could not save conversation turn", e)
        }
    }

    /** Redraws [run]'s progress and attention notifications. */
    internal fun refreshNotifications(run: TaskRun) {
        synchronized(notifyLock) {
            val state = run.shownState() ?: return
            // Queued runs and runs no longer active get no redraw. Their existing notices are left
            // as they are.
            if (!isActive(state) || center.isQueued(run)) return
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.notify(id(ID_PROGRESS, run), progressNotification(run, state))
            // A run with no attention notice has any stale attention card removed.
            attentionNotification(run, state)?.let { manager.notify(id(ID_ATTENTION, run), it) }
                ?: manager.cancel(id(ID_ATTENTION, run))
        }
    }

    // A takeover that has not been answered yet still waits for the user.
    private fun awaitingUser(run: TaskRun, state: TaskState): Boolean =
        state !is TaskState.WaitingTakeover || run.takeoverStage.value != Takeover.Stage.None

    /** Is this run's takeover first in the queue (or is there none). */
    private fun takeoverFirst(run: TaskRun): Boolean = run.takeover?.let(takeoverQueue::isFirst) ?: true

    private fun startInForeground(run: TaskRun?, n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Without a run, the notice uses bare ID_PROGRESS, the same id as slot 0's progress
            // notice. From API 34 a foreground service must name its type.
            startForeground(run?.let { id(ID_PROGRESS, it) } ?: ID_PROGRESS, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(run?.let { id(ID_PROGRESS, it) } ?: ID_PROGRESS, n)
        }
    }

    private fun progressNotification(run: TaskRun, state: TaskState): Notification {
        val (_, body) = describe(state) { ConfirmationNotifier.appLabel(this, it) }
        // The extra line appears only while muteFailedFor is set.
        val promised = if (run.muteFailedFor != null) "\n${tr(R.string.task_may_make_sound)}" else ""
        // A takeover behind another one is only collected, and the card says so.
        val queued = if (state is TaskState.WaitingTakeover && !takeoverFirst(run)) {
            "\n$TAKEOVER_QUEUED"
        } else {
            ""
        }
        val bodyText = "$body$promised$queued"
        val builder = Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.task_notif_title, ScreenCopy.plain(run.goal)))
            .setContentText(bodyText)
            .setStyle(Notification.BigTextStyle().bigText(bodyText))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
        // How many runs are active, when there is more than one.
        val active = center.running().size
        // The count is shown only when two or more runs are active.
        if (active >= 2) builder.setSubText(trPlural(R.plurals.task_active, active))
        // A takeover behind another, or one whose stage is still None, offers only Stop.
        if (state is TaskState.WaitingTakeover) {
            // A takeover not yet up for the user only offers to stop the run.
            if (awaitingUser(run, state) && takeoverFirst(run)) {
                takeoverActions(run).forEach(builder::addAction)
            } else {
                builder.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
            }
        } else if (state is TaskState.WaitingInput) {
            // The answer is reachable from the notification itself.
            builder.addAction(replyAction(run, state.options))
            builder.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
        } else if (state is TaskState.Held) {
            if (state.reason.resumable) builder.addAction(action(run, tr(R.string.chat_continue), ACTION_RESUME, 1))
            builder.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
        } else {
            builder.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
        }
        return builder.build()
    }

    /** The foreground notice while no run holds the foreground. */
    private fun preparingNotification(): Notification =
        Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(PREPARING)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
            .build()

    // May be called off the main thread, so the toast is posted to it.
    private fun answerTooLate(): Boolean =
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, getString(R.string.input_too_late, INPUT_TIMEOUT_MINUTES), Toast.LENGTH_LONG).show()
        }

    /** A heads-up needing the user's hands, or null. Quiet while the capsule is showing. */
    private fun attentionNotification(run: TaskRun, state: TaskState): Notification? {
        // This returns null for a takeover whose stage is still None. Every other waiting state
        // passes through here.
        if (!awaitingUser(run, state)) return null
        val onScreen = (application as MikaApp).capsule.showing.value
        if (state is TaskState.WaitingConfirmation) return ConfirmationNotifier.build(
            this,
            CHANNEL_ATTENTION,
            state,
            TaskService::class.java,
            ACTION_APPROVE,
            ACTION_DECLINE,
            openApp(),
            run.slot * SLOT_STRIDE,
            EXTRA_RUN to run.key,
            onScreen,
        )
        // A queued takeover stays quiet until it is first.
        if (state is TaskState.WaitingTakeover && !takeoverFirst(run)) return null
        val (title, text) = when (state) {
            is TaskState.WaitingTakeover -> {
                val ro = run.takeover
                // A takeover problem takes precedence over the stage hint. The handed-over hint
                // shows only when there is no problem.
                val stage = when (ro?.problem?.value) {
                    Takeover.Problem.MoveToMainFailed -> getString(R.string.takeover_move_to_main_failed)
                    Takeover.Problem.WebBusy -> getString(R.string.takeover_web_busy)
                    Takeover.Problem.MoveBackFailed -> getString(R.string.takeover_move_back_failed)
                    null -> if (run.takeoverStage.value == Takeover.Stage.HandedOver)
                        getString(R.string.takeover_handed_over_hint) else null
                }
                takeoverTitle(state.reason) to
                    listOfNotNull(
                        state.message,
                        StatusCopy.paymentLines(state.item, state.amount, state.address),
                        stage,
                        // How many takeovers wait ahead, when any do.
                        ro?.let(takeoverQueue::behind)?.takeIf { it > 0 }
                            ?.let { trPlural(R.plurals.task_behind, it) },
                    ).joinToString("\n")
            }
            is TaskState.WaitingInput -> getString(R.string.input_title) to
                (state.prompt + "\n" + getString(R.string.no_answer_note, INPUT_TIMEOUT_MINUTES))
            else -> return null
        }
        val builder = Notification.Builder(this, CHANNEL_ATTENTION)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
        if (onScreen) builder.alertQuietly()
        if (state is TaskState.WaitingTakeover) {
            takeoverActions(run).forEach(builder::addAction)
        } else if (state is TaskState.WaitingInput) {
            builder.addAction(replyAction(run, state.options))
            // The first two options as buttons.
            state.options.orEmpty().take(2).forEachIndexed { i, option -> builder.addAction(answerAction(run, option, i)) }
        }
        return builder.build()
    }

    /** The title names why the user's hand is asked for. */
    private fun takeoverTitle(reason: String): String {
        // An unknown reason falls back to the plain title.
        val word = when (reason) {
            "payment" -> R.string.takeover_reason_payment
            "login" -> R.string.takeover_reason_login
            "captcha" -> R.string.takeover_reason_captcha
            "decision" -> R.string.takeover_reason_decision
            "access_blocked" -> R.string.takeover_reason_access_blocked
            else -> return getString(R.string.takeover_title)
        }
        return getString(R.string.takeover_title_reason, getString(word))
    }

    private fun takeoverActions(run: TaskRun): List<Notification.Action> {
        // Cancel stays reachable from every stage.
        val cancel = action(run, getString(R.string.action_cancel_task), ACTION_CANCEL, 2)
        // Once handed over, the user can hand back or say they finished. Before that, they can
        // take over or skip.
        return if (run.takeoverStage.value == Takeover.Stage.HandedOver) listOf(
            takeoverAction(run, getString(R.string.action_hand_back), ACTION_HAND_BACK, 4),
            takeoverAction(run, getString(R.string.action_finished_myself), ACTION_FINISHED_MYSELF, 5),
            cancel,
        )
        else listOf(
            takeoverAction(run, getString(R.string.action_take_over), ACTION_TAKE_OVER, 3),
            takeoverAction(run, getString(R.string.action_skip), ACTION_SKIP, 7),
            cancel,
        )
    }

    // Takeover buttons go through [TakeoverActivity] rather than straight to the service.
    private fun takeoverAction(run: TaskRun, title: String, action: String, code: Int): Notification.Action {
        // Request codes use the same per-slot blocks as notification ids. For example, "take over"
        // (code 3) for slot 1 is 103. With FLAG_UPDATE_CURRENT, a distinct code keeps one run's
        // buttons from overwriting another run's extras.
        val rc = run.slot * SLOT_STRIDE + code
        val intent = Intent(this, TakeoverActivity::class.java)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Targets the run this notification was built for.
            .putExtra(EXTRA_RUN, run.key)
        run.takeover?.let { intent.putExtra(EXTRA_WAIT_KEY, it.waitKey) }
        val pending = PendingIntent.getActivity(this, rc, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(null, title, pending).build()
    }

    // An inline reply box; its PendingIntent has to be mutable to receive the RemoteInput.
    private fun replyAction(run: TaskRun, options: List<String>?): Notification.Action {
        // The run's options also appear as suggested choices in the reply box.
        val input = RemoteInput.Builder(KEY_REPLY).setLabel(getString(R.string.reply_hint))
            .apply { if (!options.isNullOrEmpty()) setChoices(options.toTypedArray()) }
            .build()
        // FLAG_MUTABLE lets the system add the typed reply to this intent. All other actions here
        // use FLAG_IMMUTABLE.
        val pending = PendingIntent.getService(
            this,
            run.slot * SLOT_STRIDE + 6,
            Intent(this, TaskService::class.java).setAction(ACTION_ANSWER).putExtra(EXTRA_RUN, run.key),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, getString(R.string.action_reply), pending)
            .addRemoteInput(input).build()
    }

    private fun answerAction(run: TaskRun, option: String, index: Int): Notification.Action {
        val pending = PendingIntent.getService(
            this,
            index + 10 + run.slot * SLOT_STRIDE,
            Intent(this, TaskService::class.java)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_ANSWER, option)
                .putExtra(EXTRA_RUN, run.key),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, option, pending).build()
    }

    internal suspend fun notifyResult(run: TaskRun, end: TaskState, deliveryId: String): DeliveryState {
        val (title, text) = describe(end)
        val peer = run.channelPeer ?: ChannelPeer("local", "phone-owner", run.conversationId)
        val started = SystemClock.elapsedRealtime()
        val delivered = outbox.deliver(
            channelFor(peer),
            peer,
            Delivery.Result(deliveryId, run.conversationId, text, title = title),
        ).state
        val finished = SystemClock.elapsedRealtime()
        // -1 means the run never recorded when its result was ready.
        val sinceReady = if (run.resultReadyAtMs > 0) finished - run.resultReadyAtMs else -1L
        Log.i(TAG, "result $delivered: delivery ${finished - started} ms, since ready $sinceReady ms")
        return delivered
    }

    private fun action(run: TaskRun, title: String, action: String, code: Int): Notification.Action {
        val pending = PendingIntent.getService(
            this,
            run.slot * SLOT_STRIDE + code,
            Intent(this, TaskService::class.java).setAction(action).putExtra(EXTRA_RUN, run.key),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, title, pending).build()
    }

    /**
     * Opens the app, at the given thread when one is named.
     */
    private fun openApp(threadId: String? = null): PendingIntent = TaskService.openApp(this, threadId)

    override fun onDestroy() {
        // The scope is cancelled first, so no loop coroutine keeps working while runs are marked
        // interrupted below.
        scope.cancel()
        // A kept page does not outlive this service.
        keeper.close(KeptPageClose.AppExit)
        getSystemService(NotificationManager::class.java)!!.cancel(ID_KEPT)
        if (center.runs().isNotEmpty()) {
            // This runs only when runs remain. Then stored rows are marked interrupted, remote
            // callers hear Interrupted, and the published state is cleared.
            center.store.interruptUnfinished()
            // Remote callers hear that their run was interrupted.
            center.runs().forEach { run ->
                run.mcpExternalId?.let { (application as MikaApp).remoteTasks.ended(it, TaskState.Failed(tr(R.string.task_interrupted), FailKind.Interrupted), run.steers.value) }
            }
            (application as MikaApp).runRecovery.settleInterrupted()
            taskState._state.value = TaskState.Failed(tr(R.string.task_interrupted), FailKind.Interrupted)
            taskState._runs.value = emptyList()
            taskState._activeConversations.value = emptyList()
            // With no shown run, intents without a run key find nothing to act on.
            taskState.shownRun = null
        }
        taskState._busy.value = false
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.pelberio.mika.task.START"
        const val ACTION_START_CHANNEL = "com.pelberio.mika.task.START_CHANNEL"
        const val ACTION_START_MCP = "com.pelberio.mika.task.START_MCP"
        const val ACTION_CANCEL_MCP = "com.pelberio.mika.task.CANCEL_MCP"
        const val ACTION_START_TRIGGER = "com.pelberio.mika.task.START_TRIGGER"
        const val ACTION_CLOSE_KEPT_PAGE = "com.pelberio.mika.task.CLOSE_KEPT_PAGE"
        const val ACTION_CANCEL = "com.pelberio.mika.task.CANCEL"
        const val ACTION_ANSWER = "com.pelberio.mika.task.ANSWER"
        const val ACTION_RESUME = "com.pelberio.mika.task.RESUME"
        const val ACTION_TAKE_OVER = "com.pelberio.mika.task.TAKE_OVER"
        const val ACTION_HAND_BACK = "com.pelberio.mika.task.HAND_BACK"
        const val ACTION_FINISHED_MYSELF = "com.pelberio.mika.task.FINISHED_MYSELF"
        const val ACTION_SKIP = "com.pelberio.mika.task.SKIP"
        // Puts the waiting run aside by its waiting key.
        const val ACTION_PUT_ASIDE = "com.pelberio.mika.task.PUT_ASIDE"
        const val ACTION_APPROVE = "com.pelberio.mika.task.APPROVE"
        const val ACTION_DECLINE = "com.pelberio.mika.task.DECLINE"
        // Names the run an intent is about.
        const val EXTRA_RUN = "com.pelberio.mika.task.RUN"
        // The wait a takeover tap answers.
        const val EXTRA_WAIT_KEY = "com.pelberio.mika.task.WAIT_KEY"
        private const val EXTRA_MESSAGE_ID = "message_id"
        private const val EXTRA_GOAL = "goal"
        private const val EXTRA_CONVERSATION = "conversation"
        private const val EXTRA_CHANNEL_ID = "channel_id"
        private const val EXTRA_PEER_ID = "peer_id"
        private const val EXTRA_CHANNEL_MESSAGE_ID = "channel_message_id"
        private const val EXTRA_MCP_ID = "mcp_id"
        private const val EXTRA_ATTENDANCE = "attendance"
        private const val EXTRA_TRIGGER_KEY = "trigger_key"
        private const val EXTRA_TRIGGER_ACTION = "trigger_action"
        private const val EXTRA_TRIGGER_THREAD = "trigger_thread"
        private const val EXTRA_ANSWER = "answer"
        private const val KEY_REPLY = "reply"
        private const val TAG = "MikaTask"

        const val CHANNEL_PROGRESS = "task_progress"
        const val CHANNEL_RESULT = "task_result_v2"
        const val CHANNEL_ATTENTION = "task_attention"
        /**
         * OLD_CHANNEL_RESULT is deleted in ensureChannels in favour of CHANNEL_RESULT.
         */
        const val OLD_CHANNEL_RESULT = "task_result"

        private const val ID_PROGRESS = 1
        const val ID_RESULT = 2
        private const val ID_ATTENTION = 3
        // Fixed, not minted with nextResultId(): a kept page replaces its notice rather than
        // stacking.
        private const val ID_KEPT = 4

        // Each run's request codes and notification ids live in their own block of this size.
        private const val SLOT_STRIDE = 100

        /**
         * 99 is the last code in slot 0's block, above every per-action code used there.
         */
        private const val REQUEST_CLOSE_KEPT = 99

        // Result notices cycle through RESULT_IDS ids from ID_RESULT_FIRST; the counter outlives
        // the service.
        private const val ID_RESULT_FIRST = 10000
        private const val RESULT_IDS = 1000
        private val resultCount = AtomicInteger(0)

        /**
         * Result ids wrap within a fixed window. For example, a counter of 0 gives 10000, 999
         * gives 10999, and 1000 gives 10000 again. So at most 1000 result notices can coexist
         * before a new one replaces an old one.
         */
        internal fun nextResultId(): Int = resultCount.getAndIncrement() % RESULT_IDS + ID_RESULT_FIRST

        /**
         * Ask and Progress post nothing locally, yet still count as delivered.
         */
        internal fun notifyDelivery(context: Context, delivery: Delivery, resultId: Int): SendOutcome {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            when (delivery) {
                is Delivery.Result -> manager.notify(resultId,
                    Notification.Builder(context, CHANNEL_RESULT)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(delivery.title)
                        .setContentText(delivery.text)
                        .setStyle(Notification.BigTextStyle().bigText(delivery.text))
                        .setContentIntent(openApp(context, delivery.threadId)).setAutoCancel(true).build())
                is Delivery.Notice -> manager.notify(nextResultId(),
                    Notification.Builder(context, CHANNEL_RESULT)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(delivery.text).setContentIntent(openApp(context, delivery.threadId)).setAutoCancel(true).build())
                is Delivery.Ask, is Delivery.Progress -> Unit
            }
            // Posting the notification is the whole local delivery.
            return SendOutcome.Delivered
        }

        // Importance never changes on an existing channel, so a changed channel gets a new id.
        internal val CHANNEL_IMPORTANCE: Map<String, Int> = mapOf(
            CHANNEL_PROGRESS to NotificationManager.IMPORTANCE_LOW,
            CHANNEL_RESULT to NotificationManager.IMPORTANCE_HIGH,
            CHANNEL_ATTENTION to NotificationManager.IMPORTANCE_HIGH,
        )

        internal fun ensureChannels(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val labels = mapOf(
                CHANNEL_PROGRESS to tr(R.string.channel_progress),
                CHANNEL_RESULT to tr(R.string.channel_result),
                CHANNEL_ATTENTION to tr(R.string.channel_attention),
            )
            // The result channel's old id is replaced by CHANNEL_RESULT.
            manager.deleteNotificationChannel(OLD_CHANNEL_RESULT)
            // Creating a channel that already exists does not change its importance. So the map
            // below only takes effect for new channel ids.
            CHANNEL_IMPORTANCE.forEach { (channel, importance) ->
                manager.createNotificationChannel(NotificationChannel(channel, labels.getValue(channel), importance))
            }
        }

        // One request code per conversation, so each conversation keeps its own PendingIntent.
        internal fun openApp(context: Context, threadId: String? = null): PendingIntent =
            PendingIntent.getActivity(
                context,
                threadId.hashCode(),
                openAppIntent(context, threadId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        /**
         * The thread id does not reach the intent built here.
         */
        internal fun openAppIntent(context: Context, threadId: String? = null): Intent =
            PhonePersonaConnection.openIntent(context)

        // Starts a run for [goal], in [conversationId] when given.
        fun start(context: Context, goal: String, conversationId: String? = null, messageId: String? = null) {
                // startForegroundService is used because the service may be started from the
                // background.
                val intent = Intent(context, TaskService::class.java).setAction(ACTION_START).putExtra(EXTRA_GOAL, goal)
                // Absent means a new conversation.
                if (conversationId != null) intent.putExtra(EXTRA_CONVERSATION, conversationId)
                if (messageId != null) intent.putExtra(EXTRA_MESSAGE_ID, messageId)
                // Without a message id a start is not deferred.
                context.startForegroundService(intent)
        }

        fun startTrigger(context: Context, goal: String, threadId: String, windowKey: String, conditionGoal: String?) {
            // A condition check runs the read-only check first; the action goal rides along for
            // when the condition is met.
            val typed = conditionGoal != null
            // A condition check asks the model for a JSON verdict that ConditionOutcome.parse
            // reads. The plain action goal is sent as EXTRA_TRIGGER_ACTION only in that case.
            val checkedGoal = conditionGoal?.let { condition -> "$condition\nRead-only check. At the end, output only JSON: {\"met\":true or false,\"evidence\":\"short supporting evidence\"}. If you cannot check, report failure; do not guess." } ?: goal
            context.startForegroundService(Intent(context, TaskService::class.java)
                .setAction(ACTION_START_TRIGGER).putExtra(EXTRA_GOAL, checkedGoal)
                .putExtra(EXTRA_CONVERSATION, threadId).putExtra(EXTRA_TRIGGER_KEY, windowKey)
                .putExtra(EXTRA_TRIGGER_THREAD, threadId)
                .apply { if (typed) putExtra(EXTRA_TRIGGER_ACTION, goal) })
        }

        /**
         * The channel message id lets a repeated delivery be recognised as a duplicate.
         */
        fun startChannel(context: Context, peer: ChannelPeer, messageId: String, goal: String) {
            context.startForegroundService(Intent(context, TaskService::class.java)
                .setAction(ACTION_START_CHANNEL).putExtra(EXTRA_GOAL, goal)
                .putExtra(EXTRA_CONVERSATION, peer.threadId).putExtra(EXTRA_CHANNEL_ID, peer.channelId)
                .putExtra(EXTRA_PEER_ID, peer.peerId).putExtra(EXTRA_CHANNEL_MESSAGE_ID, messageId))
        }

        // A remote caller is not a person holding the phone, so its run queues behind others.
        fun startMcp(context: Context, goal: String, conversation: String, externalId: String, attendance: Attendance) {
            // The external id lets a later cancel find this run.
            context.startForegroundService(Intent(context, TaskService::class.java)
                .setAction(ACTION_START_MCP).putExtra(EXTRA_GOAL, goal)
                .putExtra(EXTRA_CONVERSATION, conversation)
                .putExtra(EXTRA_MCP_ID, externalId)
                .putExtra(EXTRA_ATTENDANCE, attendance.name))
        }

        fun cancelMcp(context: Context, externalId: String) {
            val app = context.applicationContext as MikaApp
            // Only when a run in this process carries the id.
            if (app.taskState.runs.value.any { it.mcpExternalId == externalId }) {
                context.startService(Intent(context, TaskService::class.java)
                    .setAction(ACTION_CANCEL_MCP)
                    .putExtra(EXTRA_MCP_ID, externalId))
            }
        }

        /**
         * These go through send(), which drops the intent when the addressed run is no longer
         * active.
         */
        fun cancel(context: Context, runKey: String? = null) = send(context, ACTION_CANCEL, runKey = runKey)
        fun resume(context: Context, runKey: String? = null) = send(context, ACTION_RESUME, runKey = runKey)
        fun takeOver(context: Context, waitKey: Int? = null, runKey: String? = null) = send(context, ACTION_TAKE_OVER, waitKey, runKey)
        fun handBack(context: Context, waitKey: Int? = null, runKey: String? = null) = send(context, ACTION_HAND_BACK, waitKey, runKey)
        fun finishedMyself(context: Context, waitKey: Int? = null, runKey: String? = null) = send(context, ACTION_FINISHED_MYSELF, waitKey, runKey)
        fun skip(context: Context, waitKey: Int? = null, runKey: String? = null) = send(context, ACTION_SKIP, waitKey, runKey)
        fun putAside(context: Context, waitKey: Int? = null, runKey: String? = null) = send(context, ACTION_PUT_ASIDE, waitKey, runKey)

        // Sent only while the addressed run (or the shown state, without a key) is still active.
        fun answer(context: Context, text: String, runKey: String? = null) {
            if (!isActive(stateFor(context, runKey))) return
            context.startService(
                Intent(context, TaskService::class.java).setAction(ACTION_ANSWER)
                    .putExtra(EXTRA_ANSWER, text)
                    .apply { if (runKey != null) putExtra(EXTRA_RUN, runKey) },
            )
        }
        fun approve(context: Context, key: Int, runKey: String? = null) = confirm(context, ACTION_APPROVE, key, runKey)
        fun decline(context: Context, key: Int, runKey: String? = null) = confirm(context, ACTION_DECLINE, key, runKey)

        /**
         * The key ties the tap to one confirmation request.
         */
        private fun confirm(context: Context, action: String, key: Int, runKey: String?) {
            if (!isActive(stateFor(context, runKey))) return
            context.startService(Intent(context, TaskService::class.java).setAction(action)
                .putExtra("confirmation_request", key)
                .apply { if (runKey != null) putExtra(EXTRA_RUN, runKey) })
        }

        private fun stateFor(context: Context, runKey: String?): TaskState {
            val ts = (context.applicationContext as MikaApp).taskState
            // An unknown run key reads as Idle. Idle is not active, so answer, confirm and send
            // drop the intent.
            return if (runKey != null) ts.runs.value.find { it.key == runKey }?.state?.value ?: TaskState.Idle
            else ts.state.value
        }

        private fun send(context: Context, action: String, waitKey: Int? = null, runKey: String? = null) {
            if (!isActive(stateFor(context, runKey))) return
            context.startService(
                Intent(context, TaskService::class.java).setAction(action)
                    .apply { if (waitKey != null) putExtra(EXTRA_WAIT_KEY, waitKey) }
                    .apply { if (runKey != null) putExtra(EXTRA_RUN, runKey) },
            )
        }

        // Idle and finished states are not active.
        internal fun isActive(state: TaskState): Boolean = state != TaskState.Idle && state !is TaskState.Succeeded && state !is TaskState.Failed && state != TaskState.Cancelled

        /**
         * A loop may publish only while its run is still active.
         */
        internal fun loopMayPublish(state: TaskState): Boolean = isActive(state)

        val TOO_OLD: String get() = tr(R.string.task_too_old)

        internal val PREPARING: String get() = tr(R.string.runtime_preparing)

        val SHELL_DIED: String get() = tr(R.string.task_shell_died)

        // Shown in the status line of a takeover that waits behind another.
        private val TAKEOVER_QUEUED: String get() = tr(R.string.task_takeover_queued)
        const val INPUT_TIMEOUT_MINUTES = 15L

        /**
         * 15 minutes is 900,000 ms, the same span as INPUT_TIMEOUT_MS.
         */
        const val CONFIRM_TIMEOUT_MS = 15 * 60_000L
        const val INPUT_TIMEOUT_MS = INPUT_TIMEOUT_MINUTES * 60_000L

        /** Title and body for [state]. */
        internal fun describe(state: TaskState, appLabel: (String) -> String = { it }): Pair<String, String> = when (state) {
            // Idle has no body.
            TaskState.Idle -> tr(R.string.app_name) to ""
            // The progress sentence when the step carries one, else the model's own note.
            is TaskState.Running -> tr(R.string.task_running) to (state.progress?.let(StatusCopy::progress)
                ?: if (state.step == 0) state.note else tr(R.string.task_step_note, state.step, state.note).trimEnd(':', ' '))
            is TaskState.Held -> when {
                // LOCKED is checked before the queued and resumable flags, so a locked screen
                // always reads as waiting for unlock.
                state.reason == TaskGate.LOCKED -> tr(R.string.task_wait_unlock) to tr(R.string.task_wait_unlock_body)
                state.reason.queued -> tr(R.string.chat_queued) to state.reason.why.orEmpty()
                state.reason.resumable -> tr(R.string.chat_paused) to state.reason.why.orEmpty()
                else -> tr(R.string.chat_waiting_for_you) to state.reason.why.orEmpty()
            }
            is TaskState.WaitingTakeover -> tr(R.string.takeover_title) to state.message.orEmpty()
            is TaskState.WaitingInput -> tr(R.string.input_title) to state.prompt
            // Names the app that asked.
            is TaskState.WaitingConfirmation -> ConfirmationCopy.title(state.request) to
                ConfirmationCopy.body(state.request, appLabel(state.request.app))
            is TaskState.Succeeded -> if (!state.doubtful) tr(R.string.task_done) to state.answer
                else tr(R.string.chat_unverified) to
                    "${state.note?.let { tr(R.string.task_reason, it) + "\n" } ?: ""}${state.answer}"
            is TaskState.Failed ->
                tr(R.string.task_not_done) to state.reason
            // A cancelled run shows a fixed title and body.
            TaskState.Cancelled -> tr(R.string.task_stopped) to tr(R.string.task_stopped_body)
        }

    }
}

/** Group for notifications whose members should not alert on their own. */
private const val QUIET_GROUP = "com.pelberio.mika.quiet"

/** Puts the notification into the quiet group, where only the group summary alerts. */
fun Notification.Builder.alertQuietly(): Notification.Builder =
    setGroup(QUIET_GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
