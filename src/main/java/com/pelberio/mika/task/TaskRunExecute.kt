package com.pelberio.mika.task

import android.os.IBinder
import android.util.DisplayMetrics
import com.pelberio.mika.MikaApp
import com.pelberio.mika.ModelVision
import com.pelberio.mika.R
import com.pelberio.mika.TriggerScheduleAdmin
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.LazyPhoneScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.UserScreenFiles
import com.pelberio.mika.core.action.ActionRecorder
import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.assembly.CapabilityProvider
import com.pelberio.mika.core.assembly.McpClientProvider
import com.pelberio.mika.core.assembly.RunAssembler
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.cap.phone.PhoneCapability
import com.pelberio.mika.core.cap.web.WebCapability
import com.pelberio.mika.core.child.ChildAgentRunner
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.replay.RouteMatcher
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.Utterances
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.usage.RunUsageTally
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.RunApproval
import com.pelberio.mika.settings.SelfConfigImpl
import com.pelberio.mika.settings.SelfConfigTool
import com.pelberio.mika.takeover.Takeover
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** How long a run waits for the phone helper to come up before it gives up on the phone. */
private const val SHELL_WAIT_MS = 30_000L

/**
 * Runs the task: the agent loop on the conversation's main model, with the general tools, the run's
 * web pages and the phone, which is connected only when a step first uses it. The run's record takes every event;
 * its activities reach the run's activity log; its states are published as they come, and held
 * states go through the run's [TaskRun.gate]. Returns the state the run ended in.
 */
internal suspend fun TaskRun.execute(prior: List<Turn>): TaskState {
    val app = service.application as MikaApp
    val model = TaskEnvironment.of(service).modelFor(service, ModelSession.of(conversationId), ModelRole.Main)
        ?: return TaskState.Failed(tr(R.string.status_no_model), FailKind.Model)
    val prefs = FeatureFlags.get(service)
    val spec = RunSpec(runId, goal, conversationId, provenance, maxSteps = prefs.taskStepLimit(), priorTurns = prior)
    val runStore = RunStore(service)
    val record = runStore.open(runId.value)
    val resources = ResourceScope()
    val side = CoroutineScope(currentCoroutineContext() + SupervisorJob() + Dispatchers.Default)
    val dispatcher = Ref.ObjectRef<ToolDispatcher?>()
    val watcher = DeviceStateWatcher(service) { displayId.value }
    side.launch { watcher.locked.collect { locked.value = it } }
    val phoneRef = Ref.ObjectRef<TaskRun.PhoneSide?>()
    val pace = TaskEnvironment.of(service).evalHooks.operatingPace ?: prefs.operatingPace()
    val catalog = GuideCatalog.loadBundled()
    val screen = LazyPhoneScreen(app.appAccess) {
        phoneScreen(null, this, null, null, side, service.resources.displayMetrics, app.appAccess, phone, watcher, shellUp, resources,
            dispatcher.element, null, app.appAccess, null, pace, catalog).also { phoneRef.element = phone }
    }
    val phoneProvider = object : CapabilityProvider {
        override val id = "phone"
        override fun open(spec: RunSpec) = PhoneCapability(screen)
    }
    // The run's web side; a run asked about a page of the user's browser borrows that page while it still shows.
    val webStack = Ref.ObjectRef<WebStack?>()
    val web = executeWeb(resources, webStack, side, this, service.resources.displayMetrics, dispatcher)
    ConversationStore.shared(service).pageOrigin(conversationId)?.let { origin ->
        withContext(Dispatchers.Main) {
            UserBrowser.existing()?.lendPage(origin.url)?.let { bindPageLoan(webStack.element!!, it, screen) { dispatcher.element } }
        }
    }
    val webProvider = object : CapabilityProvider {
        override val id = "web"
        override fun open(spec: RunSpec) = WebCapability(web)
    }
    // The general tools get the user's words, the memory runtime the run learns into, the screens the user shared,
    // scheduling, sight when the model has it, and child runs on the run's own model and providers.
    val memory = memoryRuntime()
    val screens = UserScreenFiles(service)
    val sandboxProvider = SandboxProvider(this, model.capabilities.vision) { dispatcher.element?.index }
    val providers = listOf(phoneProvider, webProvider, sandboxProvider) + app.mcpServers.connectionsFor(resources).connections.map(::McpClientProvider)
    val flags = prefs.speedFlags()
    // The memory tools and the profile are offered while the user lets Mika use memory (MemorySwitches.useMemory).
    val useMemory = memory.settings().switches.value.useMemory
    // Sight is the main model's when it sees images, else the Vision role's model when one is set.
    val eyes = model.takeIf { it.capabilities.vision } ?: TaskEnvironment.of(service).modelFor(service, ModelSession.of(conversationId), ModelRole.Vision)
    val config = ToolConfig(
        utterances = Utterances(listOf(goal) + prior.flatMap { listOf(it.userText) + it.steers }), memory = memory.store().takeIf { useMemory },
        conversationId = conversationId, runSpec = spec, userScreens = screens, scheduleTrigger = { TriggerRuntime.schedule(service, it) },
        scheduleAdmin = TriggerScheduleAdmin(service), vision = eyes?.let(::ModelVision),
        visionEnabled = model.capabilities.vision, guides = GuideCatalog.withPersonal(catalog, memory.skills(), scripts = sandboxProvider.offered),
        profile = memory.profile().takeIf { useMemory }, skills = memory.skills(),
    )
    val children = ChildAgentRunner({ child ->
        AgentLoop(model, RunAssembler(providers).assemble(child, config.copy(runSpec = child), true, emptyMap(), emptyMap(), emptyMap(), emptyMap()),
            OperationGuards(), ActionRecorder(runStore.open(child.id.value)), { "" }, flags, selfPackage = service.packageName, autonomous = true)
    }, app.childRuns)
    // While the user lets Mika change settings, the run has the settings tool too.
    val tools = RunAssembler(providers + SelfConfigTool.Provider(prefs::selfConfig, SelfConfigImpl(prefs))).assemble(
        spec, config.copy(childHost = children),
        stableRefs = true, formerPrefix = emptyMap(), renamed = emptyMap(), retired = emptyMap(), moved = emptyMap(),
    )
    dispatcher.element = tools
    // The run's takeover: its stages drive the notices, and its port hands the user's result back to the loop.
    val handover = Takeover(TaskRunHandover(phoneRef, this, Ref.ObjectRef(), side, Ref.ObjectRef(), webStack, tools), side, service.takeoverQueue)
    takeover = handover
    side.launch { collectStages(handover) }
    val tally = RunUsageTally()
    val autonomous = spec.provenance.attendance != com.pelberio.mika.core.run.Attendance.Reachable || app.approvals.autonomous.value
    val approval = RunApproval(autonomous)
    val loop = AgentLoop(
        model = model,
        tools = tools,
        guards = OperationGuards(),
        recorder = ActionRecorder(record),
        // The core and capability sections make the whole prompt; a blank base is left out.
        prompt = { "" },
        flags = flags,
        userScreens = screens::screen,
        confirmations = approval.gate(),
        approvals = approval,
        routes = RouteMatcher(routeStore),
        selfPackage = service.packageName,
        autonomous = autonomous,
        onState = { handover.onState(it); publish(it) },
        onEvent = { e ->
            record.event(e)
            if (e is RunEvent.Activity) {
                synchronized(activityLog) { activityLog += e }
                _activities.update { it + e }
            }
        },
        gate = { report -> gate.pass(phone = { screen.acquired }, setWaiting = { held -> held?.let(report) }) },
        profile = { if (useMemory) memory.profile().pairs() else emptyList() },
    )
    try {
        return withContext(tally) { runAgentLoop(loop, spec) }
    } finally {
        side.cancel()
        finishRun(phone, record, phone?.audio, watcher, resources, null, tally, runStore)
    }
}

/**
 * Connects [run] to the phone: a hold on the shared helper (given back with [resources]) unless
 * [connection] is one already, the accessibility service, an agent display of the run's own, the
 * screen read on it at [pace] (or [skills]' pace for the app in front), and, while the user's switch
 * is on, the app sound kept quiet while the run works ([mute], or a new one). The
 * helper's death ([shellBinder], by default its own binder) is told to [shellDeath], by default
 * marking the run's shell dead and [shellUp] false. The screen is handed out behind the user's app
 * access rules ([taskAccess]); [accessGuard] holds the guard until it is made.
 */
internal suspend fun TaskRun.Companion.executeConnectPhone(
    connection: ShellBinding?,
    run: TaskRun,
    shellDeath: IBinder.DeathRecipient?,
    shellBinder: IBinder?,
    side: CoroutineScope,
    metrics: DisplayMetrics,
    taskAccess: AppAccessPolicy,
    phone: TaskRun.PhoneSide?,
    states: DeviceStateWatcher,
    shellUp: MutableStateFlow<Boolean>,
    resources: ResourceScope,
    dispatcher: ToolDispatcher?,
    accessGuard: AppAccessScreenPort?,
    appAccess: AppAccessStore?,
    mute: AudioMute?,
    pace: OperatingPace,
    skills: GuideCatalog,
): ScreenPort = with(run) {
    val services = PhoneServices.of(service)
    val binding = connection ?: resources.acquire(Dispatchers.Default, { _: ShellBinding -> services.sharedShell.release() }) {
        services.sharedShell.acquire()
    }
    val shell = withTimeoutOrNull(SHELL_WAIT_MS) { binding.await() }
        ?: throw IllegalStateException(tr(R.string.task_phone_helper_down))
    runCatching { (shellBinder ?: shell.asBinder()).linkToDeath(shellDeath ?: IBinder.DeathRecipient { shellDied = true; shellUp.value = false }, 0) }
    val a11y = ScreenAccessibility.instance.value ?: throw IllegalStateException(tr(R.string.task_accessibility_off))
    val guard = Ref.ObjectRef<AppAccessScreenPort?>().apply { element = accessGuard }
    val display = connectPhoneAgentDisplay(resources, shell, metrics, side, Ref.ObjectRef<ToolDispatcher?>().apply { element = dispatcher }, guard,
        appAccess ?: (service.application as MikaApp).appAccess)
    val lazy = LazyDisplay(display.width, display.height) { display }.also { it.get() }
    // Each input waits the user's [pace], or the guide catalog's pace for the app in front where it has one;
    // the app copies in other profiles are read through the helper.
    val screen = AndroidScreen(a11y, shell, lazy, { pkg ->
        pkg?.let(skills::appPace)?.let { named -> OperatingPace.entries.firstOrNull { it.name.equals(named, true) } } ?: pace
    }) { PhoneScreenAppCopy(shell, run)(side) }
    val phoneSide = TaskRun.PhoneSide(shell, lazy, screen, a11y, mute ?: AudioMute(shell, recovery, key) { muteFailedFor = it })
    this.phone = phoneSide
    // The apps the run opens are muted only while the user's "mute while working" is on; the app in front is followed either way.
    side.launch { if (FeatureFlags.get(service).muteTarget()) WatchTargetAction(phoneSide, run)() else screen.foregroundApps().collect {} }
    AppAccessScreenPort(screen, taskAccess).also { guard.element = it }
}
