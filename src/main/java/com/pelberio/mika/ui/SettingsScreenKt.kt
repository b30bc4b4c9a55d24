package com.pelberio.mika.ui

import android.app.ActivityManager
import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.ProviderConnection
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.task.ParallelCapability
import com.pelberio.mika.ui.components.MikaDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    val configs by store.configs.collectAsState()
    val roles by store.roles.collectAsState()
    // Keyed on the collected values, so the vision config is looked up again whenever connections
    // or role assignments change.
    val visionConfig = remember(configs, roles) { store.configFor(ModelRole.Vision) }
    // Saveable, so the open page survives configuration changes instead of resetting to home.
    val page = rememberSaveable { mutableStateOf(SettingsPage.Home) }
    /** The problem whose explanation dialog is open, if any. */
    var explaining by remember { mutableStateOf<Problem?>(null) }
    // A tapped problem runs its direct fix when it has one, otherwise opens its explanation.
    val onProblem: (Problem) -> Unit = remember {
        { problem ->
            val direct = StatusCopy.directFix(problem)
            // A problem with a direct fix skips the explanation dialog.
            if (direct != null) {
                fix(onOpenModels, onFix, direct)
            } else {
                explaining = problem
            }
        }
    }
    val context = LocalContext.current

    // The WeChat runtime belongs to the app, not to this screen.
    val wechat = remember { (context.applicationContext as MikaApp).wechat }
    val wechatState by wechat.state.collectAsState()

    // Switches persisted in FeatureFlags; each setter writes the flag and updates the local state.
    val flags = remember { FeatureFlags.get(context) }
    // Each switch is read from FeatureFlags once per composition. The setters below write the flag
    // first and then the local state, so what is shown matches what was stored.
    val parallelMax = remember { mutableIntStateOf(flags.parallelMax()) }
    var keepScreenOn by remember { mutableStateOf(flags.keepScreenOn()) }
    var muteTarget by remember { mutableStateOf(flags.muteTarget()) }
    var operatingPace by remember { mutableStateOf(flags.operatingPace()) }
    var stepLimit by remember { mutableStateOf(flags.taskStepLimit()) }
    var selfConfig by remember { mutableStateOf(flags.selfConfig()) }
    var capsuleMode by remember { mutableStateOf(flags.capsuleMode()) }
    // Read once for the lifetime of this composition.
    val appLanguage = remember { AppLanguage.current(context) }
    // The parallel limit reported by the running task state.
    val runtimeParallelLimit by (context.applicationContext as MikaApp)
        .taskState.parallelLimit.collectAsState()

    // Speed flags, shown and edited on the developer options page.
    var speedFlags by remember { mutableStateOf(flags.speedFlags()) }

    // Scoped to this composition, so work launched from the setters is cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    val sandboxState = remember { SandboxState.get(context) }
    val sandboxStatus by sandboxState.status.collectAsState()

    // Network proxy settings, loaded off the main thread.
    val netProxy = remember { NetProxyStore.get(context) }
    // Null until the stored proxy has been loaded.
    val netProxyUrl = remember { mutableStateOf<String?>(null) }
    /** The browser's proxy mode. */
    val browserProxy = remember { mutableStateOf<WebProxy.Mode?>(null) }
    var editingNetProxy by remember { mutableStateOf(false) }
    // Keyed on the URL, so this reruns after each save. The stored URL is loaded only while it is
    // still null, but the browser mode is re-read every time, so its summary follows a new proxy.
    // If load() returns null, the key does not change and nothing reruns.
    LaunchedEffect(netProxyUrl.value) {
        if (netProxyUrl.value == null) {
            netProxyUrl.value = withContext(Dispatchers.IO) { netProxy.load() }
        }
        browserProxy.value = withContext(Dispatchers.IO) { netProxy.browserMode() }
    }

    // Computer access is on when either the network or the USB MCP listener is enabled.
    val mcp = remember { (context.applicationContext as MikaApp).mcp }
    val mcpNetworkOn by mcp.settings.enabled.collectAsState()
    val mcpUsbOn by mcp.usb.enabled.collectAsState()
    // Either listener being on counts as computer access on.
    val mcpOn = mcpNetworkOn || mcpUsbOn

    // Parallel tasks are offered only when the speed flag enables them; the capability check
    // also takes a failed second display into account.
    val parallel = if (!speedFlags.parallelTasks) null else ParallelSetting(
        maxTasks = parallelMax.intValue,
        cap = ParallelCapability.detect(
            androidApi = status.sdkInt,
            isLowRamDevice = context.getSystemService(ActivityManager::class.java).isLowRamDevice,
            maxTasks = parallelMax.intValue,
            secondDisplayFailed =
                runtimeParallelLimit.reason == ParallelCapability.SECOND_DISPLAY_FAILED,
        ),
    )

    val developerOptionsVisible = DetailedTraces.supportedBuild
    // page is the same state object on every composition, so these lambdas are built once and keep
    // stable identity for the child screens.
    val toHome = remember(page) { { page.value = SettingsPage.Home; Unit } }
    val toAdvanced = remember(page) { { page.value = SettingsPage.Advanced; Unit } }
    // Back from a sub-page goes to its parent page.
    val back = remember(page) {
        {
            // Maps each sub-page to its parent: RunStats to Developer, SelfCheck to Recovery, and
            // the pages opened from Advanced to Advanced. Everything else, including Advanced and
            // Notifications, goes to Home.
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
    // Registered only off the home page, so system back on home reaches the caller's handler
    // rather than being swallowed here.
    if (page.value != SettingsPage.Home) BackHandler(onBack = back)
    // Developer pages fall back to home on builds that do not support them.
    val shown = if (
        !developerOptionsVisible &&
        (page.value == SettingsPage.Developer || page.value == SettingsPage.RunStats)
    ) SettingsPage.Home else page.value
    when (shown) {
        SettingsPage.RunStats -> RunStatsScreen(
            store = remember { RunStore(context).metrics },
            onBack = back,
        )
        // Back from self-check returns to Recovery, not to Advanced.
        SettingsPage.SelfCheck -> SelfCheckScreen(status, back)
        SettingsPage.Sandbox -> SandboxScreen(onBack = toAdvanced)
        SettingsPage.Recovery -> RecoveryScreen(
            onBack = toAdvanced,
            onOpenSelfCheck = remember(page) { { page.value = SettingsPage.SelfCheck; Unit } },
        )
        SettingsPage.ComputerAccess -> McpScreen(mcp, onBack = toAdvanced)
        // With no McpServerStore this page renders nothing. The Advanced page then gets a null
        // server count.
        SettingsPage.McpServers ->
            mcpServers?.let { McpServersScreen(it, onBack = toAdvanced) }
        SettingsPage.Developer -> DeveloperOptionsScreen(
            flags = speedFlags,
            onSetFlags = {
                flags.setSpeed(it)
                speedFlags = it
            },
            onBack = toAdvanced,
            grounding = visionConfig?.let { GroundingSetting(it.model, it.capabilities.groundingVerified) },
            onGroundingChange = { given -> launchSetting(scope, store, given) },
            onOpenRunStats = remember(page) { { page.value = SettingsPage.RunStats; Unit } },
        )
        SettingsPage.Home -> SettingsContent(
            status = status,
            androidRelease = androidRelease,
            mainModelName = roles.main?.let { id ->
                configs.firstOrNull { it.id == id }?.let(ProviderConnection::displayName)
            },
            onBack = onBack,
            onProblem = onProblem,
            onOpenModels = onOpenModels,
            onOpenAdvanced = toAdvanced,
            wechatState = wechatState,
            wechatAccountBound = wechat.store.account() != null,
            onOpenBrowse = remember(page) { { page.value = SettingsPage.AppAccess; Unit } },
            onOpenWorkDuring = remember(page) { { page.value = SettingsPage.DuringWork; Unit } },
            capsuleMode = capsuleMode,
            onOpenCapsule = remember(page) { { page.value = SettingsPage.Capsule; Unit } },
            onOpenNotifications = remember(page) { { page.value = SettingsPage.Notifications; Unit } },
            appLanguage = appLanguage,
            onOpenLanguage = remember(page) { { page.value = SettingsPage.Language; Unit } },
            onOpenWechat = remember(page) { { page.value = SettingsPage.Wechat; Unit } },
            onOpenAutomation = onOpenMemory,
            onOpenAutonomous = remember(page) { { page.value = SettingsPage.PhoneOps; Unit } },
            appVersion = "1.5.229",
            updateVersion = updateVersion,
            onOpenAbout = onOpenAbout,
        )
        SettingsPage.Advanced -> AdvancedSettingsContent(
            onBack = toHome,
            networkProxyUrl = netProxyUrl.value,
            networkProxySummary = netProxyUrl.value?.let { NetProxyCopy.subtitle(it, browserProxy.value) },
            onEditNetworkProxy = remember { { editingNetProxy = true; Unit } },
            sandboxStatus = sandboxStatus,
            onOpenSandbox = remember(page) { { page.value = SettingsPage.Sandbox; Unit } },
            sandboxSdkSupported = status.sdkInt >= 31,
            onOpenRecovery = remember(page) { { page.value = SettingsPage.Recovery; Unit } },
            computerAccessOn = mcpOn,
            onOpenComputerAccess = remember(page) { { page.value = SettingsPage.ComputerAccess; Unit } },
            mcpServerCount = mcpServers?.servers?.value?.size,
            onOpenMcpServers = remember(page) { { page.value = SettingsPage.McpServers; Unit } },
            developerOptionsVisible = developerOptionsVisible,
            onOpenDeveloper = remember(page) { { page.value = SettingsPage.Developer; Unit } },
        )
        SettingsPage.AppAccess -> AppAccessScreen(onBack = toHome)
        SettingsPage.Wechat -> WechatSettingsScreen(wechat = wechat, onBack = toHome)
        SettingsPage.PhoneOps -> PhoneOpsScreen(
            status = status,
            androidRelease = androidRelease,
            onProblem = onProblem,
            onRepairPairing = remember(onFix) { { onFix(Fix.RepairPhoneHelper) } },
            onUnpairPairing = remember(onFix) { { onFix(Fix.UnpairPhoneHelper) } },
            onBack = toHome,
        )
        // Notifications uses the shared back mapping, which resolves to Home.
        SettingsPage.Notifications -> NotificationsScreen(
            status = status,
            onFix = remember(onOpenModels, onFix) { { f -> fix(onOpenModels, onFix, f) } },
            onBack = back,
        )
        SettingsPage.DuringWork -> DuringWorkScreen(
            keepScreenOn = keepScreenOn,
            onSetKeepScreenOn = remember(flags) { {
                // Flag write first, then local state; the same order is used in every setter
                // below.
                flags.setKeepScreenOn(it)
                keepScreenOn = it
            } },
            muteTarget = muteTarget,
            onSetMuteTarget = remember(flags) { {
                flags.setMuteTarget(it)
                muteTarget = it
            } },
            parallel = parallel,
            onSetParallel = remember(flags) { {
                flags.setParallelMax(it)
                parallelMax.intValue = it
            } },
            onBack = toHome,
            autonomous = autonomous,
            onSetAutonomous = onAutonomous,
            operatingPace = operatingPace,
            onSetOperatingPace = remember(flags) { {
                flags.setOperatingPace(it)
                operatingPace = it
            } },
            selfConfig = selfConfig,
            onSetSelfConfig = remember(flags) { {
                flags.setSelfConfig(it)
                selfConfig = it
            } },
            stepLimit = stepLimit,
            onSetStepLimit = remember(flags) { {
                flags.setTaskStepLimit(it)
                stepLimit = it
            } },
        )
        SettingsPage.Language -> LanguageScreen(
            current = appLanguage,
            onSelect = remember(context) { { AppLanguage.set(context, it) } },
            onBack = toHome,
        )
        SettingsPage.Capsule -> CapsuleScreen(
            mode = capsuleMode,
            onSelect = remember(flags) {
                {
                    flags.setCapsuleMode(it)
                    capsuleMode = it
                }
            },
            onBack = toHome,
        )
    }
    if (editingNetProxy) {
        // Opens with an empty field when no proxy is stored or none has loaded yet.
        NetProxyDialog(
            initial = netProxyUrl.value.orEmpty(),
            onDismiss = { editingNetProxy = false },
            onSave = { raw ->
                onProxyChange(
                    scope = scope,
                    proxies = netProxy,
                    netProxy = netProxyUrl,
                    editingNetProxy = { editingNetProxy = it },
                    raw = raw,
                )
            },
        )
    }
    explaining?.let { problem ->
        val copy = StatusCopy.explain(problem, androidRelease)
        MikaDialog(
            onClose = { explaining = null },
            title = { Text(copy.title) },
            message = { Text(copy.body) },
            confirm = {
                if (copy.action != null && copy.fix != null) {
                    // The dialog is cleared before the fix runs, so it is already closed if the
                    // fix navigates away.
                    TextButton(onClick = {
                        explaining = null
                        fix(onOpenModels, onFix, copy.fix)
                    }) { Txt(copy.action) }
                } else {
                    TextButton(onClick = { explaining = null }) { Txt(Glossary.common.dismiss) }
                }
            },
            dismiss = if (copy.fix != null) ({
                TextButton(onClick = { explaining = null }) { Txt(Glossary.common.cancel) }
            }) else null,
        )
    }
}
