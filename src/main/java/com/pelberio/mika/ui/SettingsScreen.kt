/*
 * Renders the settings area in Compose. SettingsScreen holds the current page in saveable state
 * and switches between the home list (SettingsContent), the advanced list
 * (AdvancedSettingsContent) and detail screens. It gathers state from ProviderStore, the app's
 * WeChat, MCP and task runtimes, FeatureFlags, SandboxState and NetProxyStore, and passes values
 * and callbacks down. Each switch callback writes FeatureFlags first and then updates the local
 * state. Problems found by Prerequisites.check surface in StatusSummary; tapping one either
 * applies a direct fix or opens an explanation dialog that is drawn on top of the page. Proxy
 * loading, proxy saving and grounding verification run as coroutines in the screen's own scope.
 */
package com.pelberio.mika.ui

import android.app.ActivityManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderConnection
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoices
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.task.ParallelCapability
import com.pelberio.mika.task.ParallelLimit
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.wechat.WechatConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置页：状态汇总 + 四组导航（基础/隐私/其他/关于）。原则：
 * - 设置页只读状态 + 跳详情页，不在此直接改配置（避免双源）。
 * - 状态行做成可点入口（嵌套可点击项）：病灶就近修复，不混成一条。
 */
@Composable
fun SettingsContent(
    status: SystemStatus,
    androidRelease: String,
    mainModel: String?,
    onBack: () -> Unit,
    onProblem: (Problem) -> Unit,
    onOpenModels: () -> Unit,
    onOpenPhoneOps: () -> Unit = {},
    wechatState: WechatConnectionState = WechatConnectionState.NeedsBinding,
    wechatBound: Boolean = false,
    onOpenWechat: () -> Unit = {},
    onOpenAppAccess: () -> Unit = {},
    onOpenDuringWork: () -> Unit = {},
    capsuleMode: CapsuleMode = CapsuleMode.DEFAULT,
    onOpenCapsule: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    language: AppLanguage = AppLanguage.System,
    onOpenLanguage: () -> Unit = {},
    onOpenMemory: (() -> Unit)? = null,
    onOpenAdvanced: () -> Unit = {},
    versionName: String = "",
    updateVersion: String? = null,
    onOpenAbout: () -> Unit = {},
) {
    // Only whether a main model name exists reaches the check, not the name itself. For example,
    // mainModel = null passes false, which is what lets a no-model problem appear in the summary.
    val check = Prerequisites.check(status, mainModel != null)

    // The sections are emitted in call order: the status card, then the basic, privacy and other
    // groups, then the about card, which has no group label of its own.
    PageScaffold(
        title = stringResource(R.string.settings_title),
        onBack = onBack,
    ) {
        // 状态汇总行（就近修复）
        StatusSummary(check, onProblem)

        // The basic card is the only one here that receives the SystemStatus and the main model
        // name, along with the WeChat, capsule and language values its rows summarise.
        GroupLabel(stringResource(R.string.settings_basic))
        GroupCard {
            SettingsGroupContent(
                onOpenModels = onOpenModels,
                onOpenPhoneOps = onOpenPhoneOps,
                onOpenWechat = onOpenWechat,
                onOpenDuringWork = onOpenDuringWork,
                onOpenCapsule = onOpenCapsule,
                onOpenLanguage = onOpenLanguage,
                status = status,
                onOpenNotifications = onOpenNotifications,
                mainModel = mainModel,
                wechatState = wechatState,
                wechatBound = wechatBound,
                capsuleMode = capsuleMode,
                language = language,
            )
        }

        GroupLabel(stringResource(R.string.settings_privacy))
        GroupCard {
            // The row holder is constructed and then its invoke is called with the holder as
            // receiver, inside the card's content lambda.
            with(SettingsContentMemoryRows(
                onOpenMemory = onOpenMemory,
                onOpenAppAccess = onOpenAppAccess,
            )) { invoke() }
        }

        GroupLabel(stringResource(R.string.settings_other))
        GroupCard {
            with(SettingsContentAdvancedRow(
                onOpenAdvanced = onOpenAdvanced,
            )) { invoke() }
        }

        // This card directly follows the "other" card without a GroupLabel, so it sits under the
        // same heading.
        GroupCard {
            with(SettingsContentAboutRow(
                onOpenAbout = onOpenAbout,
                updateVersion = updateVersion,
                versionName = versionName,
            )) { invoke() }
        }
    }
}

/** Problem → 用户可见文案（R.string）。*/
@Composable
private fun Problem.label(): String = when (this) {
    Problem.NoModel -> stringResource(R.string.problem_no_model)
    is Problem.PhoneHelper -> stringResource(R.string.problem_shizuku_inactive)
    is Problem.Accessibility -> stringResource(R.string.problem_a11y)
    Problem.SystemTooOld, Problem.FocusMayLeak, Problem.WebBusy, Problem.MoveBackFailed,
    Problem.MoveToMainFailed -> StatusCopy.banner(this).title
}

/**
 * Preview inputs: SDK 34, a running built-in shell, accessibility on, notifications allowed and a
 * named main model. Every optional callback not listed keeps its default.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewAllReady() {
    MikaTheme {
        SettingsContent(
            status = SystemStatus(
                sdkInt = 34,
                builtinShell = BuiltinShellStatus.Running,
                accessibility = AccessibilityState.On,
                notificationsAllowed = true,
            ),
            androidRelease = "14",
            mainModel = "gpt-4o",
            onBack = {},
            onProblem = {},
            onOpenModels = {},
            wechatBound = true,
            onOpenNotifications = {},
            onOpenLanguage = {},
            onOpenMemory = {},
        )
    }
}

/**
 * Preview inputs: accessibility off, notifications denied and no main model, so the check is given
 * false for the model. The 720dp height leaves room for the groups and the about card.
 */
@Preview(showBackground = true, heightDp = 720)
@Composable
private fun PreviewGrouped() {
    MikaTheme {
        SettingsContent(
            status = SystemStatus(
                sdkInt = 34,
                builtinShell = BuiltinShellStatus.Running,
                accessibility = AccessibilityState.Off,
                notificationsAllowed = false,
            ),
            androidRelease = "14",
            mainModel = null,
            onBack = {},
            onProblem = {},
            onOpenModels = {},
            wechatState = WechatConnectionState.NeedsBinding,
            wechatBound = true,
            onOpenWechat = {},
            onOpenDuringWork = {},
            capsuleMode = CapsuleMode.Always,
            onOpenCapsule = {},
            onOpenNotifications = {},
            onOpenMemory = {},
            onOpenAdvanced = {},
            versionName = "1.4.0",
        )
    }
}

/**
 * Each group is drawn only when its inputs ask for it. With every nullable argument null and both
 * flags false, only the scaffold and its title remain.
 */
@Composable
fun AdvancedSettingsContent(
    onBack: () -> Unit,
    proxy: String? = null,
    proxyNote: String? = null,
    onOpenProxy: () -> Unit = {},
    sandbox: SandboxStatus? = null, // null/不支持 → 不出该行
    onOpenSandbox: () -> Unit = {},
    showRecovery: Boolean = true, // true → 出维护组
    onOpenRecovery: () -> Unit = {},
    computerAccess: Boolean? = null,
    onOpenComputerAccess: () -> Unit = {},
    mcpServersCount: Int? = null,
    onOpenMcpServers: () -> Unit = {},
    showDeveloper: Boolean = false, // true → 出开发者组
    onOpenDeveloper: () -> Unit = {},
) {
    PageScaffold(stringResource(R.string.settings_advanced), onBack) {
        // ── 连接（联网代理 / 任务沙箱 / 电脑端 / MCP 服务器）──
        val sandboxRow = sandbox?.takeIf { it !is SandboxStatus.Unsupported }
        // One non-null value among the four is enough to show the connections group. The group
        // then receives the nullable values and decides per row.
        if (proxy != null || sandboxRow != null || computerAccess != null || mcpServersCount != null) {
            GroupLabel(stringResource(R.string.settings_connections))
            GroupCard {
                AdvancedSettingsContentGroup(
                    proxy = proxy,
                    sandboxRow = sandboxRow,
                    onOpenSandbox = onOpenSandbox,
                    computerAccess = computerAccess,
                    mcpServersCount = mcpServersCount,
                    proxyNote = proxyNote,
                    onOpenProxy = onOpenProxy,
                    onOpenComputerAccess = onOpenComputerAccess,
                    onOpenMcpServers = onOpenMcpServers,
                )
            }
        }

        // ── 维护 ──
        if (showRecovery) {
            // Recovery is on by default, so the maintenance group shows unless the caller passes
            // false.
            GroupLabel(stringResource(R.string.settings_maintenance))
            GroupCard { AdvancedSettingsRecoveryRow(onOpenRecovery = onOpenRecovery) }
        }

        // ── 开发者 ──
        if (showDeveloper) {
            // Developer rows are hidden by default; SettingsScreen turns them on only for builds
            // where DetailedTraces reports support.
            GroupLabel(stringResource(R.string.settings_developer_group))
            GroupCard { DeveloperRowContent(onOpenDeveloper = onOpenDeveloper) }
        }
    }
}

/** Phone-operation pill, from the SDK level, the built-in shell and the accessibility state. */
@Composable
internal fun PhoneOpsPill(status: SystemStatus) {
    // Branches are checked in order. Any SDK below S (API 31) is Neutral/unsupported whatever the
    // shell and accessibility state. Otherwise both a Running shell and accessibility On are
    // needed for Ok. Example: SDK 34, shell Running, accessibility Off falls through to Warn.
    val pill = when {
        status.sdkInt < Build.VERSION_CODES.S     -> PillTone.Neutral to R.string.pill_unsupported
        status.builtinShell == BuiltinShellStatus.Running && status.accessibility == AccessibilityState.On -> PillTone.Ok to R.string.pill_available
        else -> PillTone.Warn to R.string.pill_needs_attention
    }
    // The pair holds the tone first and the string resource second.
    StatusPill(stringResource(pill.second), pill.first)
}

/**
 * tr is used instead of stringResource, so this can run outside composition. Broken reuses the
 * pill's needs-attention text, and every other status, Unsupported included, reads as not
 * prepared.
 */
internal fun sandboxValue(s: SandboxStatus): String = when (s) {
    is SandboxStatus.Ready      -> tr(R.string.sandbox_ready)
    is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
    is SandboxStatus.Broken     -> tr(R.string.pill_needs_attention)
    else                        -> tr(R.string.sandbox_not_prepared)
}

/**
 * The settings status view: a calm all-clear card, or a StateCard for the first
 * remaining problem other than a possible focus leak.
 */
@Composable
private fun StatusSummary(
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
) {
    // Only the first matching problem is shown, so the order of check.problems sets priority. A
    // list holding only FocusMayLeak still gets the all-ready card.
    val problem = check.problems.firstOrNull { it != Problem.FocusMayLeak }
    if (problem == null) {
        StateCard(
            icon = MikaIcons.check,
            title = stringResource(R.string.all_ready),
            subtitle = stringResource(R.string.settings_all_ready_detail),
            tone = TileTone.Ok,
            modifier = Modifier.testTag("settings-status"),
        )
    } else {
        // The banner copy gives the card's title and detail and the button's text.
        val c = StatusCopy.banner(problem)
        // The same problem is red when it is also listed in check.blockers and amber otherwise.
        val tone = if (problem in check.blockers) TileTone.Bad else TileTone.Warn
        StateCard(
            icon = MikaIcons.exclaim,
            title = c.title,
            subtitle = c.detail,
            tone = tone,
            modifier = Modifier.testTag("settings-status"),
            trailing = {
                MikaButton(
                    text = c.link,
                    onClick = remember(onProblem, problem) { { onProblem(problem) } },
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                )
            },
        )
    }
}

/**
 * The root settings screen; it holds which settings page is shown and switches between them.
 */
@Composable
fun SettingsScreen(
    store: ProviderStore,
    status: SystemStatus,
    /** The phone's Android release, used in problem explanations. */
    androidRelease: String,
    onFix: (Fix) -> Unit,
    onBack: () -> Unit,
    onOpenModels: () -> Unit,
    onOpenMemory: (() -> Unit)? = null,
    autonomous: Boolean = false,
    onAutonomous: (Boolean) -> Unit = {},
    updateVersion: String? = null,
    onOpenAbout: () -> Unit = {},
    /** Remote MCP servers; null when the caller does not provide them. */
    mcpServers: McpServerStore? = null,
) {
    // Both flows are collected so that any change to providers or role choices recomposes the
    // screen.
    val configs by store.configs.collectAsState()
    val roles by store.roles.collectAsState()
    // Keyed on both collected values but reads the store directly, so the vision config is looked
    // up again only after configs or roles emit.
    val visionConfig = remember(configs, roles) { store.configFor(ModelRole.Vision) }
    // rememberSaveable keeps the page across the activity recreate that follows a language change,
    // so the user stays on the Language page.
    val page = rememberSaveable { mutableStateOf(SettingsPage.Home) }
    /** The problem whose explanation dialog is open, if any. */
    var explaining by remember { mutableStateOf<Problem?>(null) }
    // A tapped problem runs its direct fix when it has one, otherwise opens its explanation.
    val onProblem: (Problem) -> Unit = remember(onOpenModels, onFix) {
        { problem ->
            val direct = StatusCopy.directFix(problem)
            // A problem with a direct fix skips the dialog entirely; applyFix then routes AddModel
            // to the model list and hands everything else to onFix.
            if (direct != null) {
                applyFix(onOpenModels, onFix, direct)
            } else {
                // Setting this state is what makes the explanation dialog at the end of this
                // function appear.
                explaining = problem
            }
        }
    }
    val context = LocalContext.current

    // The WeChat runtime belongs to the app, not to this screen.
    val wechat = remember { (context.applicationContext as MikaApp).wechat }
    // Collected from the app-wide runtime, so the home row follows connection changes even while
    // this screen is open.
    val wechatState by wechat.state.collectAsState()

    // Switches persisted in FeatureFlags; each setter writes the flag and updates the local state.
    val flags = remember { FeatureFlags.get(context) }
    // Each flag is read once when the screen enters composition. Later writes from elsewhere show
    // only after the screen is composed again from scratch.
    val parallelMax = remember { mutableIntStateOf(flags.parallelMax()) }
    var keepScreenOn by remember { mutableStateOf(flags.keepScreenOn()) }
    var muteTarget by remember { mutableStateOf(flags.muteTarget()) }
    var operatingPace by remember { mutableStateOf(flags.operatingPace()) }
    var stepLimit by remember { mutableStateOf(flags.taskStepLimit()) }
    var selfConfig by remember { mutableStateOf(flags.selfConfig()) }
    var capsuleMode by remember { mutableStateOf(flags.capsuleMode()) }
    // Follows the language page's choice; picking one also restarts the window in it.
    var appLanguage by remember { mutableStateOf(AppLanguage.current(context)) }
    // The parallel limit reported by the running task state.
    val runtimeParallelLimit by (context.applicationContext as MikaApp)
        .taskState.parallelLimit.collectAsState()

    // Speed flags, shown and edited on the developer options page.
    var speedFlags by remember { mutableStateOf(flags.speedFlags()) }

    // Coroutines launched from this scope are cancelled when SettingsScreen leaves composition,
    // including a proxy save or grounding update still in flight.
    val scope = rememberCoroutineScope()
    // The sandbox status is collected here, but the Advanced page receives it only on SDK 31 and
    // above.
    val sandboxState = remember { SandboxState.get(context) }
    val sandboxStatus by sandboxState.status.collectAsState()

    // Network proxy settings, loaded off the main thread.
    val netProxy = remember { NetProxyStore.get(context) }
    // Null until the stored proxy has been loaded.
    val netProxyUrl = remember { mutableStateOf<String?>(null) }
    /** The browser's proxy mode. */
    val browserProxy = remember { mutableStateOf<WebProxy.Mode?>(null) }
    // The raw MutableState is kept alongside the delegate so onProxyChanged can close the dialog
    // by writing to it directly.
    val editingNetProxyState = remember { mutableStateOf(false) }
    var editingNetProxy by editingNetProxyState
    // Keyed on the URL, so this reruns after each save. The stored URL is loaded only while it is
    // still null, but the browser mode is re-read every time, so its summary follows a new proxy.
    // An unset proxy loads as "", so its row shows as off.
    LaunchedEffect(netProxyUrl.value) {
        if (netProxyUrl.value == null) {
            // The blocking load runs on the IO dispatcher; the assignment happens back on the
            // effect's context once it returns.
            netProxyUrl.value = withContext(Dispatchers.IO) { SettingsScreenProxyLoad(netProxy)() }
        }
        browserProxy.value = withContext(Dispatchers.IO) { SettingsScreenModeLoad()() }
    }

    // Computer access is on when either the network or the USB MCP listener is enabled.
    val mcp = remember { (context.applicationContext as MikaApp).mcp }
    val mcpNetworkOn by mcp.settings.enabled.collectAsState()
    val mcpUsbOn by mcp.usb.enabled.collectAsState()
    // A plain Boolean is always passed to the Advanced page, so its computer-access value is never
    // null and the connections group always shows there.
    val mcpOn = mcpNetworkOn || mcpUsbOn

    // Parallel tasks are offered only when the speed flag enables them; the capability check
    // also takes a failed second display into account.
    val parallel = if (!speedFlags.parallelTasks) null else ParallelSetting(
        maxTasks = parallelMax.intValue,
        cap = ParallelCapability.detect(
            androidApi = status.sdkInt,
            isLowRamDevice = context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true,
            maxTasks = parallelMax.intValue,
            secondDisplayFailed =
                runtimeParallelLimit.reason == ParallelCapability.SECOND_DISPLAY_FAILED,
        ),
    )

    // This one value gates both the developer group on the Advanced page and the fallback to Home
    // for developer pages.
    val developerOptionsVisible = DetailedTraces.supportedBuild
    // page is the same MutableState on every recomposition, so these navigation lambdas are
    // created once and stay stable.
    val toHome = remember(page) { { page.value = SettingsPage.Home; Unit } }
    val toAdvanced = remember(page) { { page.value = SettingsPage.Advanced; Unit } }
    // Back from a sub-page goes to its parent page.
    val back = remember(page) {
        {
            // Mapping: RunStats goes to Developer, SelfCheck goes to Recovery, pages under
            // Advanced go to Advanced, and every other page, Advanced itself included, goes to
            // Home. Example: SelfCheck, Recovery, Advanced, Home takes three presses.
            page.value = when (page.value) {
                SettingsPage.RunStats -> SettingsPage.Developer
                SettingsPage.SelfCheck -> SettingsPage.Recovery
                SettingsPage.Sandbox, SettingsPage.Recovery, SettingsPage.ComputerAccess,
                SettingsPage.McpServers, SettingsPage.Developer,
                -> SettingsPage.Advanced
                else -> SettingsPage.Home
            }
            Unit
        }
    }
    // On Home no handler is registered, so system back is not intercepted here and reaches
    // whatever handles it outside this screen.
    if (page.value != SettingsPage.Home) BackHandler(onBack = back)
    // Developer pages fall back to home on builds that do not support them.
    val shown = if (
        !developerOptionsVisible &&
        (page.value == SettingsPage.Developer || page.value == SettingsPage.RunStats)
    ) SettingsPage.Home else page.value
    // Navigation is chosen from the fallback-adjusted page, while page.value itself is left
    // unchanged.
    when (shown) {
        // The metrics store is remembered, so one RunStore is built per visit to this page.
        SettingsPage.RunStats -> RunStatsScreen(
            store = remember { RunStore(context).metrics },
            onBack = back,
        )
        // SelfCheck is the only detail page here given back, which returns to Recovery rather than
        // Advanced.
        SettingsPage.SelfCheck -> SelfCheckScreen(status, back)
        SettingsPage.Sandbox -> SandboxScreen(onBack = toAdvanced)
        SettingsPage.Recovery -> RecoveryScreen(
            onBack = toAdvanced,
            onOpenSelfCheck = remember(page) { { page.value = SettingsPage.SelfCheck; Unit } },
        )
        SettingsPage.ComputerAccess -> McpScreen(mcp, onBack = toAdvanced)
        // Without an McpServerStore this branch draws nothing, and the server count passed to the
        // Advanced page is null as well.
        SettingsPage.McpServers ->
            mcpServers?.let { McpServersScreen(it, onBack = toAdvanced) }
        // Changing speed flags persists them and updates speedFlags, which also decides whether
        // parallel settings exist on the DuringWork page. Grounding is offered only when a vision
        // config exists.
        SettingsPage.Developer -> DeveloperOptionsScreen(
            speed = speedFlags,
            onSpeed = {
                flags.setSpeed(it)
                speedFlags = it
            },
            onBack = toAdvanced,
            grounding = visionConfig?.let { GroundingSetting(it.model, it.capabilities.groundingVerified) },
            onGrounding = { given -> onVerified(scope, store, given) },
            onOpenRunStats = remember(page) { { page.value = SettingsPage.RunStats; Unit } },
        )
        // The main role's id is resolved against the collected configs. The name is null when no
        // main role is set or its id matches no config, which Prerequisites then treats as no
        // model.
        SettingsPage.Home -> SettingsContent(
            status = status,
            androidRelease = androidRelease,
            mainModel = roles.main?.let { id ->
                configs.firstOrNull { it.id == id }?.let(ProviderConnection::displayName)
            },
            onBack = onBack,
            onProblem = onProblem,
            onOpenModels = onOpenModels,
            onOpenAdvanced = toAdvanced,
            wechatState = wechatState,
            wechatBound = wechat.store.account() != null,
            onOpenAppAccess = remember(page) { { page.value = SettingsPage.AppAccess; Unit } },
            onOpenDuringWork = remember(page) { { page.value = SettingsPage.DuringWork; Unit } },
            capsuleMode = capsuleMode,
            onOpenCapsule = remember(page) { { page.value = SettingsPage.Capsule; Unit } },
            onOpenNotifications = remember(page) { { page.value = SettingsPage.Notifications; Unit } },
            language = appLanguage,
            onOpenLanguage = remember(page) { { page.value = SettingsPage.Language; Unit } },
            onOpenWechat = remember(page) { { page.value = SettingsPage.Wechat; Unit } },
            onOpenMemory = onOpenMemory,
            onOpenPhoneOps = remember(page) { { page.value = SettingsPage.PhoneOps; Unit } },
            versionName = "1.5.229",
            updateVersion = updateVersion,
            onOpenAbout = onOpenAbout,
        )
        // The proxy is null until loaded and "" when unset. A note is built only for a non-blank
        // URL, and the MCP count reads the server list's current value at composition time.
        SettingsPage.Advanced -> AdvancedSettingsContent(
            onBack = toHome,
            proxy = netProxyUrl.value,
            proxyNote = netProxyUrl.value?.takeIf { it.isNotBlank() }?.let { NetProxyCopy.subtitle(it, browserProxy.value) },
            onOpenProxy = remember { { editingNetProxy = true; Unit } },
            sandbox = sandboxStatus.takeIf { status.sdkInt >= 31 },
            onOpenSandbox = remember(page) { { page.value = SettingsPage.Sandbox; Unit } },
            onOpenRecovery = remember(page) { { page.value = SettingsPage.Recovery; Unit } },
            computerAccess = mcpOn,
            onOpenComputerAccess = remember(page) { { page.value = SettingsPage.ComputerAccess; Unit } },
            mcpServersCount = mcpServers?.servers?.value?.size,
            onOpenMcpServers = remember(page) { { page.value = SettingsPage.McpServers; Unit } },
            showDeveloper = developerOptionsVisible,
            onOpenDeveloper = remember(page) { { page.value = SettingsPage.Developer; Unit } },
        )
        // Pages reached from Home return straight to Home.
        SettingsPage.AppAccess -> AppAccessScreen(onBack = toHome)
        // The app-wide WeChat runtime is handed over, so binding changes made there show in
        // wechatState and in the account check on Home.
        SettingsPage.Wechat -> WechatSettingsScreen(runtime = wechat, onBack = toHome)
        // Repair and unpair are sent to onFix directly as fixed Fix values, skipping applyFix and
        // its AddModel case.
        SettingsPage.PhoneOps -> PhoneOpsScreen(
            status = status,
            androidRelease = androidRelease,
            onProblem = onProblem,
            onRepair = remember(onFix) { { onFix(Fix.RepairPhoneHelper) } },
            onUnpair = remember(onFix) { { onFix(Fix.UnpairPhoneHelper) } },
            onBack = toHome,
        )
        // Fixes go through applyFix here, so AddModel opens the model list instead of reaching
        // onFix; back maps this page to Home.
        SettingsPage.Notifications -> NotificationsScreen(
            status = status,
            onFix = remember(onOpenModels, onFix) { { f -> applyFix(onOpenModels, onFix, f) } },
            onBack = back,
        )
        // Each setter persists first and updates local state second. flags never changes after its
        // first remember, so these lambdas are built once. The autonomous switch is owned by the
        // caller, not FeatureFlags.
        SettingsPage.DuringWork -> DuringWorkScreen(
            keepScreenOn = keepScreenOn,
            onKeepScreenOn = remember(flags) { {
                flags.setKeepScreenOn(it)
                keepScreenOn = it
            } },
            muteTarget = muteTarget,
            onMuteTarget = remember(flags) { {
                flags.setMuteTarget(it)
                muteTarget = it
            } },
            parallel = parallel,
            onParallelMax = remember(flags) { {
                flags.setParallelMax(it)
                parallelMax.intValue = it
            } },
            onBack = toHome,
            autonomous = autonomous,
            onAutonomous = onAutonomous,
            operatingPace = operatingPace,
            onOperatingPace = remember(flags) { {
                flags.setOperatingPace(it)
                operatingPace = it
            } },
            selfConfig = selfConfig,
            onSelfConfig = remember(flags) { {
                flags.setSelfConfig(it)
                selfConfig = it
            } },
            stepLimit = stepLimit,
            onStepLimit = remember(flags) { {
                flags.setTaskStepLimit(it)
                stepLimit = it
            } },
        )
        SettingsPage.Language -> LanguageScreen(
            language = appLanguage,
            onLanguage = remember(context) { { AppLanguage.set(context, it); appLanguage = it; context.findActivity()?.recreate() } },
            onBack = toHome,
        )
        // The chosen mode also feeds the capsule summary on the home list through capsuleMode.
        SettingsPage.Capsule -> CapsuleScreen(
            mode = capsuleMode,
            onMode = remember(flags) {
                {
                    flags.setCapsuleMode(it)
                    capsuleMode = it
                }
            },
            onBack = toHome,
        )
    }
    // The dialog is composed after the page, so it opens over whichever page is showing. It starts
    // empty while the stored proxy has not yet loaded.
    if (editingNetProxy) {
        NetProxyDialog(
            initial = netProxyUrl.value.orEmpty(),
            onDismiss = { editingNetProxy = false },
            onSave = { raw ->
                onProxyChanged(
                    scope = scope,
                    proxies = netProxy,
                    proxy = netProxyUrl,
                    editingProxy = editingNetProxyState,
                    v = raw,
                )
            },
        )
    }
    // The explanation text depends on the phone's Android release. The fix button appears only
    // when the copy has both an action label and a fix; otherwise there is a single dismiss
    // button.
    explaining?.let { problem ->
        val copy = StatusCopy.explain(problem, androidRelease)
        MikaDialog(
            onDismissRequest = { explaining = null },
            title = { Text(copy.title) },
            text = { Text(copy.body) },
            confirmButton = {
                if (copy.action != null && copy.fix != null) {
                    // The dialog is closed before the fix runs, so a fix that opens another page
                    // does not leave the explanation on top.
                    TextButton(onClick = {
                        explaining = null
                        applyFix(onOpenModels, onFix, copy.fix)
                    }) { Txt(copy.action) }
                } else {
                    TextButton(onClick = { explaining = null }) { Txt(Glossary.common.dismiss) }
                }
            },
            dismissButton = if (copy.fix != null) ({
                // A cancel button is added only alongside a fix, so explanations without one close
                // through the dismiss button alone.
                TextButton(onClick = { explaining = null }) { Txt(Glossary.common.cancel) }
            }) else null,
        )
    }
}



// Small state accessors and setters used by the settings screen, plus a few callbacks.

private fun configsOf(configs: androidx.compose.runtime.State<List<ProviderConfig>>) = configs.value

private fun rolesOf(roles: androidx.compose.runtime.State<RoleChoices>) = roles.value

private fun setPage(pageState: MutableState<SettingsPage>, page: SettingsPage) { pageState.value = page }

private fun pageOf(pageState: MutableState<SettingsPage>) = pageState.value

private fun explainingOf(explainingState: MutableState<com.pelberio.mika.settings.Problem?>) = explainingState.value

private fun setExplaining(explainingState: MutableState<com.pelberio.mika.settings.Problem?>, problem: com.pelberio.mika.settings.Problem?) { explainingState.value = problem }

// Adding a model opens the model list; every other fix is handed to the caller.
private fun applyFix(onOpenModels: () -> Unit, onFix: (Fix) -> Unit, f: Fix) { if (f == Fix.AddModel) onOpenModels() else onFix(f) }

private fun wechatStateOf(wechatState: androidx.compose.runtime.State<com.pelberio.mika.wechat.WechatConnectionState>) = wechatState.value

private fun parallelMaxOf(parallelMax: androidx.compose.runtime.MutableIntState) = parallelMax.intValue

private fun setParallelMax(parallelMax: androidx.compose.runtime.MutableIntState, i: Int) { parallelMax.intValue = i }

private fun keepScreenOnOf(keepScreenOnState: MutableState<Boolean>) = keepScreenOnState.value

private fun setKeepScreenOn(keepScreenOnState: MutableState<Boolean>, z: Boolean) { keepScreenOnState.value = z }

private fun muteTargetOf(muteTargetState: MutableState<Boolean>) = muteTargetState.value

private fun setMuteTarget(muteTargetState: MutableState<Boolean>, z: Boolean) { muteTargetState.value = z }

private fun operatingPaceOf(operatingPaceState: MutableState<OperatingPace>) = operatingPaceState.value

private fun setOperatingPace(operatingPaceState: MutableState<OperatingPace>, pace: OperatingPace) { operatingPaceState.value = pace }

private fun stepLimitOf(stepLimitState: MutableState<Int?>) = stepLimitState.value

private fun setStepLimit(stepLimitState: MutableState<Int?>, limit: Int?) { stepLimitState.value = limit }

private fun selfConfigOf(selfConfigState: MutableState<Boolean>) = selfConfigState.value

private fun setSelfConfig(selfConfigState: MutableState<Boolean>, z: Boolean) { selfConfigState.value = z }

private fun capsuleModeOf(capsuleModeState: MutableState<CapsuleMode>) = capsuleModeState.value

private fun setCapsuleMode(capsuleModeState: MutableState<CapsuleMode>, mode: CapsuleMode) { capsuleModeState.value = mode }

private fun runtimeLimitOf(runtimeLimitState: androidx.compose.runtime.State<ParallelLimit>) = runtimeLimitState.value

private fun speedOf(speedState: MutableState<SpeedFlags>) = speedState.value

private fun setSpeed(speedState: MutableState<SpeedFlags>, flags: SpeedFlags) { speedState.value = flags }

private fun sandboxStatusOf(sandboxStatusState: androidx.compose.runtime.State<SandboxStatus>) = sandboxStatusState.value

private fun proxyOf(proxyState: MutableState<String>) = proxyState.value

private fun setProxy(proxyState: MutableState<String>, s: String) { proxyState.value = s }

private fun browserProxyOf(browserProxyState: MutableState<WebProxy.Mode?>) = browserProxyState.value

private fun setBrowserProxy(browserProxyState: MutableState<WebProxy.Mode?>, mode: WebProxy.Mode?) { browserProxyState.value = mode }

private fun editingProxyOf(editingProxyState: MutableState<Boolean>) = editingProxyState.value

private fun setEditingProxy(editingProxyState: MutableState<Boolean>, z: Boolean) { editingProxyState.value = z }

private fun mcpNetworkOn(mcpNetworkOnState: androidx.compose.runtime.State<Boolean>) = mcpNetworkOnState.value

private fun mcpUsbOn(mcpUsbOnState: androidx.compose.runtime.State<Boolean>) = mcpUsbOnState.value

private fun onVerified(scope: kotlinx.coroutines.CoroutineScope, store: ProviderStore, verified: Boolean) {
    // The update is launched without waiting, so the developer page returns at once and the result
    // arrives through the store's flows.
    scope.launch { SettingsScreenVerifiedUpdate(store, verified)() }
}

/**
 * The screen's own URL and dialog-visibility states are passed in rather than copies, so the edit
 * can update both.
 */
private fun onProxyChanged(scope: kotlinx.coroutines.CoroutineScope, proxies: NetProxyStore, proxy: MutableState<String?>, editingProxy: MutableState<Boolean>, v: String) {
    // A url that does not parse makes the save throw; the editor then stays open.
    scope.launch { runCatching { SettingsScreenProxyEdit(v, proxies, proxy, editingProxy)() } }
}
