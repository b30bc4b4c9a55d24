package com.pelberio.mika

import android.app.Application
import android.os.Build
import com.pelberio.mika.about.ApkUpdater
import com.pelberio.mika.about.UpdateChecker
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.sandbox.SandboxOwner
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.cap.web.SiteRegistry
import com.pelberio.mika.cap.web.TabBudget
import com.pelberio.mika.cap.web.WebFiles
import com.pelberio.mika.cap.web.WebOwner
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.cap.web.cdp.WebDevtools
import com.pelberio.mika.capsule.AppForeground
import com.pelberio.mika.capsule.CapsuleController
import com.pelberio.mika.chat.AndroidBranchWorkspace
import com.pelberio.mika.chat.ConversationDeleter
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.UserScreenFiles
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.usage.UsageLedger
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.device.AndroidDeviceAccess
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.memory.AppLearningActions
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.settings.ApprovalControl
import com.pelberio.mika.settings.ApprovalStore
import com.pelberio.mika.settings.ChatGptSignInService
import com.pelberio.mika.settings.ChatGptSignIns
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.KeystoreKeyCipher
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.McpSettings
import com.pelberio.mika.settings.McpUsbSettings
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RelaySettings
import com.pelberio.mika.task.FileChildRunStore
import com.pelberio.mika.task.FileOutboxStore
import com.pelberio.mika.task.FileRunStateStore
import com.pelberio.mika.task.LocalChannel
import com.pelberio.mika.task.RemoteTaskHub
import com.pelberio.mika.task.ResourceScheduler
import com.pelberio.mika.task.RunRecovery
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskEnvironment
import com.pelberio.mika.task.TaskRecovery
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.ChatCopy
import com.pelberio.mika.ui.ChatViewModel
import com.pelberio.mika.voice.SpeechSettings
import com.pelberio.mika.voice.VoiceInput
import com.pelberio.mika.wechat.WechatRuntime
import com.pelberio.mika.wechat.WechatStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MikaApp : Application(),
    WebOwner, SandboxOwner, TaskEnvironment.Owner,
    PhoneServices.Owner, MemoryRuntime.Owner,
    ProviderStore.Owner, FileRouteStore.Owner, TaskRecovery.Owner {

    // Process-lifetime scope for background startup work and shared state.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The phone wing: shell hub, shell manager and recovery.
     * Built lazily with this Application as its scoped owner.
     */
    override val phone: PhoneServices by lazy { PhoneServices(this) }

    /** The shared Web DevTools controller, wired onto the phone's shell hub. */
    override val webDevtools: WebDevtools by lazy { WebDevtools { path -> openWebDevtoolsSocket(phone.hub, path) } }

    /** Shared bounded resource scheduler (tab budget, takeover queue). */
    val resourceScheduler: ResourceScheduler = ResourceScheduler()

    /** Per-step detailed traces. */
    val detailedTraces: com.pelberio.mika.record.DetailedTraces by lazy {
        com.pelberio.mika.record.DetailedTraces(this)
    }

    /** Remote Task API hub, shared with the MCP runtime. */
    internal val remoteTasks: RemoteTaskHub by lazy { RemoteTaskHub(this) }

    /** WeChat runtime over its Keystore-encrypted account store. */
    val wechat: WechatRuntime by lazy {
        WechatRuntime(
            app = this,
            store = WechatStore(
                dir = File(filesDir, "wechat"),
                cipher = KeystoreKeyCipher("mika-wechat-account"),
            ),
        )
    }

    /**
     * The MCP surface we expose: token settings, USB launch settings,
     * remote tasks, device access and the remote relay settings.
     */
    val mcp: McpRuntime by lazy {
        // This directory is shared with RelaySettings and with McpServerStore. Each of them keeps
        // its secrets under its own Keystore alias.
        val settings = File(filesDir, "settings")
        McpRuntime(
            context = this,
            settings = McpSettings(settings, KeystoreKeyCipher("mika-mcp-token")),
            usb = McpUsbSettings(
                dir = settings,
                bootId = { "${android.provider.Settings.Global.getString(contentResolver, "boot_count")}" },
                infoFile = { getExternalFilesDir(null)?.let { File(it, "mcp-usb.json") } },
            ),
            tasks = remoteTasks,
            device = AndroidDeviceAccess(this) { phone.hub.shell.value },
            relaySettings = RelaySettings(settings, KeystoreKeyCipher("mika-remote-relay")),
        )
    }

    /** Shared durable store for child runs. */
    val childRuns: FileChildRunStore by lazy {
        // One file holds all child runs for the process.
        FileChildRunStore(File(filesDir, "children-v3.json"))
    }

    /** The user's registered MCP servers, stored under `settings/`. */
    val mcpServers: McpServerStore by lazy {
        McpServerStore(
            File(filesDir, "settings"), KeystoreKeyCipher("mika-mcp-servers"),
            stdio = McpStdioLauncherImpl(this),
        )
    }

    override val pageKeeper: PageKeeper by lazy {
        PageKeeper(this, resourceScheduler.tabBudget).also { keeper ->
            keeper.onClosed = { page, reason ->
                page.runId?.let { runId ->
                    scope.launch(Dispatchers.IO) {
                        // Only pages bound to a run are recorded. The write happens on IO so the
                        // close callback does not wait on disk.
                        noteKeptPageClosing(this@MikaApp, page, runId, reason)
                    }
                }
            }
        }
    }

    override val memory: MemoryRuntime by lazy { MemoryRuntime(this) }

    /**
     * The ledger is handed to ProviderStore, so provider usage is recorded here.
     */
    val usage: UsageLedger by lazy { UsageLedger(File(filesDir, "usage-v1.json")) }

    override val providers: ProviderStore by lazy {
        // This version text matches the currentVersionName given to UpdateChecker.
        ProviderStore.create(this, usage, userAgent = "Mika/1.5.229")
    }

    /** Speech settings, shared with voice input. */
    val speech: SpeechSettings by lazy { SpeechSettings.get(this) }

    /** The speech-to-text session behind the composer. */
    val voice: VoiceInput by lazy { VoiceInput(this, speech, providers) }

    /** ChatGPT sign-in plumbing; the sign-in flow runs in
     *  [ChatGptSignInService]. */
    val chatGptSignIn: ChatGptSignIns by lazy {
        ChatGptSignIns(
            scope = scope,
            startService = { ChatGptSignInService.start(this) },
            reportFailure = { message, t -> android.util.Log.w("MikaChatGpt", message, t) },
        )
    }

    override val routes: FileRouteStore by lazy { FileRouteStore.create(this) }

    override val taskRecovery: TaskRecovery by lazy {
        // The first access here builds the phone wing to obtain its shared shell.
        TaskRecovery(this, phone.sharedShell)
    }

    /** Run records in one shared file store; interrupted runs are settled
     *  at launch through [runRecovery] in onCreate. */
    val runStore: RunStore by lazy { FileRunStateStore(File(filesDir, "runs-v3.json")) }

    /** The outbound door for results, backed by a durable file store. */
    val outbox: Outbox by lazy {
        Outbox(FileOutboxStore(File(filesDir, "outbox-v3.json")))
    }

    /** Startup recovery of runs interrupted by process death. */
    val runRecovery: RunRecovery by lazy {
        // A single local channel is built for each recovery instance.
        val local = LocalChannel { delivery, _ -> sendRecoveryDelivery(this, ChannelPeer("local", "", delivery.threadId), delivery) }
        RunRecovery(
            store = runStore,
            outbox = outbox,
            channels = { id -> if (id == "local") local else wechat.channelFor(id) },
            triggers = RecoveryTriggerOutcomes(this),
            conversations = conversations,
            scope = scope,
        )
    }

    override val webSites: SiteRegistry by lazy { SiteRegistry(File(filesDir, "web")) }

    /** Shared sandbox workspace tree. */
    override val sandboxTree = SandboxTree()

    /** Task environment shared by the app's owners. */
    override val tasks: TaskEnvironment = TaskEnvironment()

    /** Process-scoped sandbox state. */
    override val sandboxState: SandboxState by lazy { SandboxState(this) }

    val conversations: ConversationStore by lazy { ConversationStore(this) }

    /**
     * Whole-conversation deletion: the thread, its live runs (cancelled
     * through the service), its triggers and remote task state.
     */
    val conversationDeleter: ConversationDeleter by lazy {
        ConversationDeleter(
            store = conversations,
            active = taskState.activeConversations,
            cancelTasks = { id ->
                taskState.runs.value.filter { it.conversationId == id }.forEach {
                    // Takes a snapshot of the current runs and cancels every run of this
                    // conversation by its key.
                    com.pelberio.mika.task.TaskService.cancel(this@MikaApp, it.key)
                }
            },
            schedulesOf = { id -> TriggerRuntime.list(this@MikaApp).filter { it.threadId == id }.map { it.id } },
            removeSchedule = { id -> TriggerRuntime.remove(this@MikaApp, id) },
            deleteWorkspace = DeleteWorkspaceAction(this)::invoke,
            forgetRemoteTasks = { id ->
                // Remote-task conversations also drop their remote task state.
                if (RemoteTaskService.isConversation(id)) remoteTasks.forget(id)
            },
        )
    }

    val userScreens: UserScreenFiles by lazy { UserScreenFiles(this) }

    /** Approval settings. */
    val approvals: ApprovalStore by lazy { ApprovalStore(File(filesDir, "approvals.json")) }

    /** Per-package app access grants. */
    val appAccess: com.pelberio.mika.settings.AppAccessStore by lazy {
        com.pelberio.mika.settings.AppAccessStore(File(filesDir, "app-access.json"))
    }

    /** The observable approval-config controller over [approvals]. */
    val approvalControl: ApprovalControl by lazy { ApprovalControl(approvals) }

    /**
     * Created eagerly, so the chat model, capsule and deleter all observe one shared instance.
     */
    val taskState = TaskCenterState()

    /** Observable foreground state, registered for activity lifecycle
     *  callbacks in onCreate. */
    val foreground = AppForeground()

    /** Update checks, matched against [Build.SUPPORTED_ABIS]. */
    val updates: UpdateChecker by lazy {
        // The cached result is kept in update-v1.json and compared against this version name.
        UpdateChecker(
            cache = File(filesDir, "update-v1.json"),
            currentVersionName = "1.5.229",
            abis = Build.SUPPORTED_ABIS.toList(),
        )
    }

    /** Capsule mode over the task state, foreground state and takeover queue. */
    val capsule: CapsuleController by lazy {
        CapsuleController(this, taskState, foreground, resourceScheduler.takeoverQueue)
    }

    /** Process-scoped chat view model, not tied to any Activity. */

    val chat: ChatViewModel by lazy {
        // This scope is separate from the app scope and runs on the main thread. It is never
        // cancelled, so it lives as long as the process, like the view model.
        val chatScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Both derived flows start eagerly on the app scope with a computed initial value, so the
        // view model reads correct state before the first emission.
        ChatViewModel(
            scope = chatScope,
            state = taskState.state,
            takeoverStage = taskState.takeoverStage,
            actions = ChatTaskActions(this, this),
            conversations = conversations,
            busy = taskState.busy,
            appLabel = { ConfirmationNotifier.appLabel(this, it) },
            previewOpen = tasks.previewOpen.stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = tasks.agentAppShown.value || tasks.webScreenOpen.value,
            ),
            endedRunId = taskState.endedRunId,
            runIdOf = { taskState.run(it)?.runId?.value },
            endedRunIds = taskState.endedRunIds,
            parallelRuns = {
                FeatureFlags.get(this).speedFlags().parallelTasks
            },
            shownTaskId = taskState.shownTask,
            liveThreads = taskState.activeConversations,
            runObjective = { taskState.run(it)?.goal },
            runStateOf = { taskState.run(it)?.state },
            notes = memory.notes,
            learning = AppLearningActions(this, memory),
            memoryRows = memory.items(),
            sandboxStatus = SandboxState.get(this).status
                .map { it !is SandboxStatus.Unsupported }
                .stateIn(
                    scope = scope,
                    started = SharingStarted.Eagerly,
                    initialValue = SandboxState.get(this).status.value !is SandboxStatus.Unsupported,
                ),
            sharedFiles = taskState.sharedFiles,
            shareFile = ImportAttachments(this)::invoke,
            shareAllFiles = DescribeAttachments(this)::invoke,
            activities = taskState.activities,
            steers = taskState.steers,
            summarizing = taskState.summarizing,
            deleteConversation = ConversationDeleteRef(conversationDeleter),
            deleteFrom = ConversationImpact(conversationDeleter),
            page = pageKeeper.page,
            // A deliberate user close.
            onClosePage = { pageKeeper.close(KeptPageClose.User) },
            branchWorkspace = AndroidBranchWorkspace(this),
            decorateBranchTitle = { title -> ChatCopy.branchTitle(title, tr(R.string.chat_branch_title_suffix)) },
        )
    }

    /**
     * Returns the same budget that was handed to PageKeeper, so tabs opened through either path
     * count against one limit.
     */
    override val tabBudget: TabBudget
        get() = resourceScheduler.tabBudget

    override fun onCreate() {
        super.onCreate()
        // First thing, before the first Activity: adopt the persisted interface
        // language as the process default.
        com.pelberio.mika.i18n.AppLanguage.applyDefaultLocale(this)
        // A lambda is passed instead of a resolved Resources, so texts are looked up through
        // AppLanguage rather than fixed at this point.
        com.pelberio.mika.i18n.UiText.setSource(
            com.pelberio.mika.i18n.ResourceTexts { com.pelberio.mika.i18n.AppLanguage.resources(this) },
        )
        // This is registered before capsule.start(), so the capsule sees foreground changes from
        // the first Activity.
        registerActivityLifecycleCallbacks(foreground)
        // Load settings first so NetProxy starts on disk truth.
        NetProxyStore.get(this)

        // Install SOCKS proxy authentication on the shared proxy.
        NetProxy.shared.installSocksAuth()

        // Apply the WebView proxy off the main thread; failures are ignored.
        scope.launch(Dispatchers.IO) { runCatching { WebProxy.apply(this@MikaApp) } }

        // The first access here builds the capsule, together with its hold on the takeover queue.
        capsule.start()

        // The phone wing: shell manager and recovery.
        phone.shellManager.start()
        // Recovery is started after the shell manager it relies on.
        phone.recovery.start()
        // Sync restore wishes from capsule mode changes, busy state, recovery
        // consent and accessibility.
        com.pelberio.mika.cap.phone.setup.RestoreWishSync(
            connections = phone.hub,
            changes = FeatureFlags.get(this).capsuleModeChanges(),
            busy = taskState.busy,
            activatedPersonalizations = phone.recoverySettings.consent,
            accessibility = phone.recovery.accessibility,
        ).start()

        // Task recovery runs concurrently on the Default dispatcher and is not ordered against run
        // recovery below.
        scope.launch { taskRecovery.recover() }

        // Settle runs that were still in progress when the process died.
        val interrupted = runRecovery.recover()
        // Interrupted runs are only counted in the log here. Settling them is done by recover().
        if (interrupted.isNotEmpty()) {
            android.util.Log.w("MikaTask", "${interrupted.size} runs interrupted by process restart")
        }

        // This may reuse the WeChat runtime that was already built during run recovery.
        wechat.ensureRunning()

        // Catch-up rearm of triggers after process death.
        scope.launch(Dispatchers.IO) {
            runCatching {
                // Sync the time zone before rearm computes any instant.
                TriggerRuntime.syncTimeZone(this@MikaApp)
                // Both calls share one runCatching. If syncTimeZone throws, rearm is skipped for
                // this launch and the error is swallowed.
                TriggerRuntime.rearm(this@MikaApp)
            }
        }
        // Refresh the USB launch script.
        scope.launch(Dispatchers.IO) {
            // Unlike the other startup cleanups, this failure is logged rather than dropped.
            runCatching { mcp.writeUsbScript() }
                .exceptionOrNull()?.let { android.util.Log.w("MikaMcp", "cannot write USB script", it) }
        }

        // Clear pending share exports.
        scope.launch { runCatching { com.pelberio.mika.cap.sandbox.ShareExporter(this@MikaApp).cleanPending() } }
        // Failures are ignored, and any stale files are left for a later launch.
        scope.launch {
            runCatching { WebFiles.clearStale(this@MikaApp, com.pelberio.mika.cap.sandbox.SandboxDirs(this@MikaApp).gate) }
        }
        scope.launch(Dispatchers.IO) {
            // Failures are ignored. This only affects cleanup of a previously installed update.
            runCatching { ApkUpdater(this@MikaApp).dropInstalled() }
        }

        // Prepare the sandbox runtime ahead of the first task.
        com.pelberio.mika.cap.sandbox.RuntimePreparer.ensure(this)

        // Sync bundled skills into the sandbox once it is ready.
        scope.launch {
            val module = com.pelberio.mika.cap.sandbox.SandboxState.get(this@MikaApp)
            // Suspends until the sandbox first reports Ready. If it never does, this coroutine
            // stays parked for the life of the process, because the scope is never cancelled.
            module.status.first { it is com.pelberio.mika.core.cap.sandbox.SandboxStatus.Ready }
            runCatching {
                // The predicate re-reads the live status, so the sync can see whether the sandbox
                // left Ready after it started.
                com.pelberio.mika.cap.sandbox.SkillsSync.sync(
                    com.pelberio.mika.cap.sandbox.SandboxDirs(this@MikaApp),
                ) { module.status.value is com.pelberio.mika.core.cap.sandbox.SandboxStatus.Ready }
            }
        }
    }
}
