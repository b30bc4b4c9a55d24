package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ChatGptSignIns
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.SystemSpeech

private val ModelIdStyle: TextStyle = MikaType.body.copy(
    fontSize = 15.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = FontFamily.Monospace,
)

/**
 * Owns the [ModelSetupViewModel] and routes between the main setup page, the role picker,
 * and the per-provider pages, with the account sign-in sheet shown on top.
 *
 * [onboarding] = first launch; [onBack] = system back on the main page; [onDone] = done;
 * [onOpenSpeech]/[onOpenUsage] jump to those pages (null = no jump entry).
 */
@Composable
fun ModelSetupScreen(
    store: ProviderStore,
    onboarding: Boolean,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onOpenSpeech: (() -> Unit)? = null,
    onOpenUsage: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Created once with no keys, so this store, scope and context stay for the screen's lifetime
    // even if later calls pass a different store.
    val vm = remember {
        val app = context.applicationContext as? MikaApp
        ModelSetupViewModel(
            store = store,
            scope = scope,
            // Falls back to a local sign-in helper when the app object isn't MikaApp.
            signIn = app?.chatGptSignIn ?: ChatGptSignIns(scope),
            browser = AndroidSignInBrowser(context.applicationContext),
            speech = (context.applicationContext as? MikaApp)?.speech,
            // Re-reads the system-silent flag on every call.
            speechCapability = {
                val silent = (context.applicationContext as? MikaApp)?.speech?.systemSilent?.value ?: false
                SystemSpeech.capability(context.applicationContext, silent)
            },
        )
    }
    val ui by vm.state.collectAsState()
    var picking by rememberSaveable { mutableStateOf<ModelRole?>(null) }
    var openProvider by rememberSaveable { mutableStateOf<String?>(null) }
    var allModels by rememberSaveable { mutableStateOf(false) }
    // Sign-in sheet state: null = hidden.
    var signInSheet by rememberSaveable { mutableStateOf<SignInKind?>(null) }
    val signedInNow = ui.signedInProvider
    // Keyed on the provider id, so this runs once per change. A null value returns without
    // touching navigation.
    LaunchedEffect(signedInNow) {
        // Reads the latest state rather than the captured key, so a value cleared in the meantime
        // is skipped.
        val signedIn = ui.signedInProvider ?: return@LaunchedEffect
        // After a sign-in: close the sheet and open the signed-in provider's page.
        signInSheet = null
        picking = null
        openProvider = signedIn
        allModels = false
        // Runs only after the page switch, so navigation has already changed when the view model
        // is told.
        vm.signedInShown()
    }
    // ChatGPT sheet: close it once the account is signed in and no sign-in is pending.
    val chatGptSignedIn = ui.chatGptAccount?.signedIn
    val chatGptPending = ui.chatGptSignIn
    // Both values are keys, so this re-runs when either the account or the pending sign-in
    // changes. Other sheets are left alone.
    LaunchedEffect(chatGptSignedIn, chatGptPending) {
        if (signInSheet != SignInKind.ChatGpt) return@LaunchedEffect
        if (ui.chatGptAccount?.signedIn == true && ui.chatGptSignIn == ListState.Idle) {
            signInSheet = null
        }
    }
    val openId = openProvider
    val role = picking
    // This is null when the saved id no longer matches a provider, such as after a delete. The
    // screen then falls back to the picker or main page while openProvider stays set.
    val detailProvider = openId?.let { id -> ui.providers.firstOrNull { it.id == id } }

    // The provider page takes precedence over the role picker. Both flags can be set at once, for
    // example after a sign-in reset.
    if (detailProvider != null) {
        // Per-provider page (or its full model list).
        LaunchedEffect(detailProvider.id) {
            vm.ensureListed()
        }
        // Account-backed providers get a sign-in sheet; others have none.
        val accountSheet: SignInKind? = when {
            detailProvider.kind == ProviderConfig.Kind.Xai -> SignInKind.Xai
            detailProvider.signIn == "openrouter" -> SignInKind.OpenRouter
            else -> null
        }
        val detailActions = ProviderDetailActions(
            onRefresh = { vm.ensureProviderListing(detailProvider) },
            onRename = { n -> vm.renameProvider(detailProvider, n) },
            onDelete = { vm.deleteProvider(detailProvider); openProvider = null; allModels = false },
            onSetModel = { r, m -> vm.setProviderModel(detailProvider, r, m) },
            onToggleModel = { m, on -> vm.setProviderModelEnabled(detailProvider, m, on) },
            onShowAll = { allModels = true },
            onTest = { vm.testProvider(detailProvider) },
            onSignIn = { accountSheet?.let { kind -> kind.account?.let(vm::signInWithAccount); signInSheet = kind } },
            onSignOut = { accountSheet?.let { vm.signOut(it, detailProvider) } },
            onOpenSite = { openUrl(context, accountSheet?.siteUrl.orEmpty()) },
            onForget = { vm.forgetProvider(detailProvider) },
        )
        if (allModels) {
            // Back leaves the full list first, then a second back closes the provider page.
            BackHandler { allModels = false }
            AllModelsContent(
                ui, detailProvider, detailActions,
            ) { allModels = false }
        } else {
            BackHandler { openProvider = null }
            ProviderDetailContent(
                ui, detailProvider, detailActions,
            ) { openProvider = null }
        }
    } else if (role != null) {
        // Role picker page.
        BackHandler { picking = null }
        // Keyed on role, so each role opened in the picker lists providers again and drops any
        // earlier manual pick.
        LaunchedEffect(role) {
            vm.ensureListed()
            vm.clearManualPick()
        }
        RolePickerContent(
            ui,
            role,
            RolePickerActions(
                onPick = { providerId, model ->
                    if (ui.providers.any { it.id == providerId }) vm.pick(role, providerId, model)
                    picking = null
                },
                onPickManual = { providerId, model -> vm.pickManual(role, providerId, model); picking = null },
                onChoose = { choice -> vm.choose(role, choice); picking = null },
                onOpenForm = { vm.openForm(); picking = null },
            ),
        ) { picking = null }
    } else {
        // Main setup page, with the ChatGPT welcome on top when due.
        if (ui.chatGptWelcome) {
            ChatGptWelcome(onDismiss = { vm.dismissChatGptWelcome() })
        }
        BackHandler(onBack = onBack)
        ModelSetupContent(
            ui, onboarding,
            ModelSetupActions(
                onSetKind = vm::setKind,
                onSetBaseUrl = vm::setBaseUrl,
                onSetApiKey = vm::setApiKey,
                onSetModel = vm::setModel,
                onSetManual = vm::setManual,
                onSetName = vm::setName,
                onTestAndSave = vm::testAndSave,
                onSaveWithoutTest = vm::saveWithoutTest,
                onOpenForm = vm::openForm,
                onCloseForm = vm::closeForm,
                onSetReasoningEffort = vm::setReasoningEffort,
                onSetModelContext = { m, c -> vm.setModelContext(m, c) },
                onSelectPreset = vm::selectPreset,
                onSelectProvider = { id -> openProvider = id; allModels = false },
                onSelectRole = { picking = it },
                onSignIn = { signInSheet = it },
                onDone = onDone,
                onOpenSpeech = onOpenSpeech,
                onOpenUsage = onOpenUsage,
            ),
            onBack,
        )
    }
    // Composed after every page branch, so the sheet draws over whichever page is showing.
    signInSheet?.let {
        SignInSheet(ui, it,
            SignInSheetActions(
                onSignIn = { k -> k.account?.let(vm::signInWithAccount) ?: vm.signInWithChatGpt() },
                onCancel = { k -> if (k.account != null) vm.cancelAccountSignIn() else vm.cancelChatGptSignIn() },
                onSheetDismiss = { k ->
                    vm.dismissSignInSheet(k)
                    signInSheet = null
                    picking = null
                    openProvider = null
                },
                onSheetClosed = {
                    if (signInSheet == SignInKind.ChatGpt && ui.chatGptSignIn != ListState.Idle) vm.cancelChatGptSignIn()
                    signInSheet = null
                },
            ),
        )
    }
}
