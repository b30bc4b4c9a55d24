/*
 * Builds the Compose screens for adding model providers and assigning models to roles, all driven
 * by one ModelSetupViewModel. ModelSetupScreen creates the view model and collects its state into
 * a ui snapshot. It keeps saveable routing flags that choose between a provider page (or its full
 * model list), a role picker and the main page, and composes a sign-in sheet over whichever page
 * is shown. Pages only read ui and send user actions back through action bundles, whose lambdas
 * call the view model and reset those flags. The main page stacks the provider list, the
 * add-provider form and the role cards; each role's context dialog checks its token fields before
 * passing them to a save callback that may refuse them. The private helpers at the end read and
 * write the same kinds of state holders and forward single calls to the view model.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.pelberio.mika.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ChatGptSignIns
import com.pelberio.mika.settings.ModelContextSettings
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.CapabilityTag
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.components.SelectChip
import com.pelberio.mika.ui.components.TagTone
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.SystemSpeech
import java.util.Locale

/**
 * The getter gets its own JVM name because this file also declares getModelIdStyle(). That is the
 * name the property's default getter would take in the file's facade class, so the two would
 * clash. The style is the body style at 15 sp, medium weight, in a monospace family, so the
 * characters of model IDs line up.
 */
@get:JvmName("modelIdStyle")
internal val ModelIdStyle: TextStyle = MikaType.body.copy(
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
    // This scope is bound to the composition, so coroutines that the view model or the fallback
    // sign-in helper launch in it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The remember call has no keys, so the view model is built once per entry into composition. A
    // different store passed on a later recomposition is not picked up, and unlike the
    // rememberSaveable flags below, the instance is not saved across recreation.
    val vm = remember {
        // The as? cast yields null when the application object is another type; the sign-in helper
        // then falls back to a local one and speech becomes null.
        val app = context.applicationContext as? MikaApp
        ModelSetupViewModel(
            store = store,
            scope = scope,
            // Falls back to a local sign-in helper when the app object isn't MikaApp.
            signIns = app?.chatGptSignIn ?: ChatGptSignIns(scope),
            browser = AndroidSignInBrowser(context.applicationContext),
            speech = (context.applicationContext as? MikaApp)?.speech,
            // Re-reads the system-silent flag on every call.
            systemSpeech = {
                val silent = (context.applicationContext as? MikaApp)?.speech?.systemSilent?.value ?: false
                SystemSpeech.capability(context.applicationContext, silent)
            },
        )
    }
    // Every new state the view model publishes recomposes this function; the pages below only read
    // this snapshot and never write to it.
    val ui by vm.state.collectAsState()
    // These routing flags use rememberSaveable so the open page survives recreation. picking is
    // the role whose picker is open, openProvider is the id of the open provider page, and
    // allModels says whether that page shows its full model list.
    var picking by rememberSaveable { mutableStateOf<ModelRole?>(null) }
    var openProvider by rememberSaveable { mutableStateOf<String?>(null) }
    var allModels by rememberSaveable { mutableStateOf(false) }
    // Sign-in sheet state: null = hidden.
    var signInSheet by rememberSaveable { mutableStateOf<SignInKind?>(null) }
    // The value is copied into a local so it can key the effect, which restarts only when the
    // signed-in provider id changes, not on every state emission.
    val signedInNow = ui.signedInProvider
    LaunchedEffect(signedInNow) {
        // This reads the latest value when the effect runs; null means there is no fresh sign-in,
        // so nothing is rerouted.
        val signedIn = ui.signedInProvider ?: return@LaunchedEffect
        // After a sign-in: close the sheet and open the signed-in provider's page.
        signInSheet = null
        picking = null
        openProvider = signedIn
        allModels = false
        // The view model is told only after every routing flag has been set for the new provider.
        vm.signedInShown()
    }
    // ChatGPT sheet: close it once the account is signed in and no sign-in is pending.
    val chatGptSignedIn = ui.chatGptAccount?.signedIn
    val chatGptPending = ui.chatGptSignIn
    // The effect is keyed on both values, so it reruns when either the signed-in flag or the
    // pending sign-in state changes. For example, signedIn true with state Idle closes the sheet,
    // while signedIn true with a sign-in still running leaves it open.
    LaunchedEffect(chatGptSignedIn, chatGptPending) {
        // Only the ChatGpt sheet is closed here; other sheet kinds are left to the signed-in
        // effect above or to the user.
        if (signInSheet != SignInKind.ChatGpt) return@LaunchedEffect
        if (ui.chatGptAccount?.signedIn == true && ui.chatGptSignIn == ListState.Idle) {
            signInSheet = null
        }
    }
    // Local copies let the branches smart-cast. If the saved id is no longer in ui.providers, for
    // instance after a removal, detailProvider is null. The screen then falls through to the role
    // picker or the main page even though openProvider still holds the id.
    val openId = openProvider
    val role = picking
    val detailProvider = openId?.let { id -> ui.providers.firstOrNull { it.id == id } }

    // An open provider page takes precedence over an open role picker, which takes precedence over
    // the main page. Only one BackHandler is composed at a time, so back always undoes the
    // innermost step.
    if (detailProvider != null) {
        // Per-provider page (or its full model list).
        LaunchedEffect(detailProvider.id) {
            // Keyed on the provider id, so the listing is requested once for each provider opened,
            // not on every recomposition.
            vm.ensureListed()
        }
        // Account-backed providers get a sign-in sheet; others have none.
        val accountSheet: SignInKind? = when {
            // Xai is chosen by kind and OpenRouter by the provider's signIn string. Every other
            // provider gets null here; the signIn action below checks for ChatGpt by kind first.
            detailProvider.kind == ProviderConfig.Kind.Xai -> SignInKind.Xai
            detailProvider.signIn == "openrouter" -> SignInKind.OpenRouter
            else -> null
        }
        // The bundle is rebuilt on each recomposition so every lambda captures the current
        // detailProvider. use builds the option list from store.list() at click time, so it sees
        // the stored providers as they are then. For ChatGpt, signIn only opens the sheet. For an
        // account kind it starts the sign-in at once when the kind has an account, then shows the
        // sheet; a provider with neither does nothing. remove also clears both page flags.
        val detailActions = ProviderDetailActions(
            refresh = { vm.refresh(detailProvider.id) },
            retest = { vm.retest(detailProvider.id) },
            use = { r, m -> vm.use(r, detailProvider, m, ModelOptions.ofProvider(detailProvider, store.list())) },
            setVision = { m, on -> vm.setModelVision(detailProvider.id, m, on) },
            changeKey = { key -> vm.changeKey(detailProvider.id, key) },
            remove = { vm.removeProvider(detailProvider.id); openProvider = null; allModels = false },
            showAll = { allModels = true },
            manageUsage = { onOpenUsage?.invoke() },
            signIn = {
                if (detailProvider.kind == ProviderConfig.Kind.ChatGpt) signInSheet = SignInKind.ChatGpt
                else accountSheet?.let { kind -> kind.account?.let(vm::signInWithAccount); signInSheet = kind }
            },
            signOut = {
                if (detailProvider.kind == ProviderConfig.Kind.ChatGpt) vm.signOutChatGpt(detailProvider.id)
                else vm.signOutAccount(detailProvider.id)
            },
            useAsMain = { vm.useAsMain(detailProvider.id) },
        )
        // Back from the full list returns to the provider page instead of the main page; the
        // page's own back arrow does the same.
        if (allModels) {
            BackHandler { allModels = false }
            AllModelsContent(
                ui, detailProvider, detailActions,
            ) { allModels = false }
        } else {
            // Back on the provider page closes it; allModels is already false on this branch.
            BackHandler { openProvider = null }
            ProviderDetailContent(
                ui, detailProvider, detailActions,
            ) { openProvider = null }
        }
    } else if (role != null) {
        // Role picker page.
        BackHandler { picking = null }
        // Keyed on the role, so opening another role's picker lists again and clears any manual
        // pick left over from the previous role.
        LaunchedEffect(role) {
            vm.ensureListed()
            vm.clearManualPick()
        }
        // pick ignores a provider id that is no longer in ui.providers but still closes the
        // picker. Every action here closes the picker, and addProvider reaches the form on the
        // main page by clearing picking.
        RolePickerContent(
            ui,
            role,
            RolePickerActions(
                pick = { providerId, model ->
                    if (ui.providers.any { it.id == providerId }) vm.pick(role, providerId, model)
                    picking = null
                },
                pickManual = { providerId, model -> vm.pickManual(role, providerId, model); picking = null },
                choose = { choice -> vm.choose(role, choice); picking = null },
                addProvider = { vm.openForm(); picking = null },
            ),
        ) { picking = null }
    } else {
        // Main setup page, with the ChatGPT welcome on top when due.
        if (ui.chatGptWelcome) {
            // The dialog appears only on the main-page branch. Dismissing it goes through the view
            // model, because the flag it reads comes from the view model's state.
            ChatGptWelcome(onDismiss = { vm.dismissChatGptWelcome() })
        }
        // On the main page, back is handed to the caller, since no inner step is left to undo.
        BackHandler(onBack = onBack)
        // Most actions are references to view model methods. The routing ones (openProvider,
        // pickRole, openSignIn) only set local flags, and opening a provider always starts on its
        // short page with allModels false.
        ModelSetupContent(
            ui, onboarding,
            ModelSetupActions(
                setKind = vm::setKind,
                setBaseUrl = vm::setBaseUrl,
                setApiKey = vm::setApiKey,
                setModel = vm::setModel,
                setManual = vm::setManual,
                setName = vm::setName,
                testAndSave = vm::testAndSave,
                saveUntested = vm::saveWithoutTest,
                openForm = vm::openForm,
                closeForm = vm::closeForm,
                setReasoningEffort = vm::setReasoningEffort,
                setModelContext = { m, c -> vm.setModelContext(m, c) },
                selectPreset = vm::selectPreset,
                openProvider = { id -> openProvider = id; allModels = false },
                pickRole = { picking = it },
                openSignIn = { signInSheet = it },
                next = onDone,
                openSpeech = onOpenSpeech,
                openUsage = onOpenUsage,
            ),
            onBack,
        )
    }
    // The sheet is composed after the active page whatever the route, so it stays up while the
    // page behind it changes. start begins an account sign-in for kinds with an account, and the
    // ChatGPT sign-in when k.account is null; cancel splits the same way. useApiKey clears every
    // route and opens the form with the kind's preset only when keyPreset is non-null. dismiss
    // cancels a ChatGpt sign-in only when its state is not Idle, then hides the sheet.
    signInSheet?.let {
        SignInSheet(ui, it,
            SignInSheetActions(
                start = { k -> k.account?.let(vm::signInWithAccount) ?: vm.signInWithChatGpt() },
                cancel = { k -> if (k.account != null) vm.cancelAccountSignIn() else vm.cancelChatGptSignIn() },
                useApiKey = { k ->
                    // The sheet gives way to the provider form with this kind's key preset.
                    k.keyPreset?.let { preset -> vm.openForm(); vm.selectPreset(preset) }
                    signInSheet = null
                    picking = null
                    openProvider = null
                },
                dismiss = {
                    if (signInSheet == SignInKind.ChatGpt && ui.chatGptSignIn != ListState.Idle) vm.cancelChatGptSignIn()
                    signInSheet = null
                },
            ),
        )
    }
}

/**
 * The main setup page keeps no state of its own beyond scrolling: it renders ui and reports every
 * user action through actions.
 */
@Composable
fun ModelSetupContent(
    ui: ModelSetupUi,
    onboarding: Boolean,
    actions: ModelSetupActions,
    onBack: () -> Unit,
) {
    val colors = MikaTheme.colors
    val focus = LocalFocusManager.current
    // When the form closes, focus is cleared so no field inside it keeps focus and the keyboard
    // goes away; opening the form does nothing here.
    LaunchedEffect(ui.showForm) { if (!ui.showForm) focus.clearFocus() }

    // Without any provider, picking a role first opens the provider form.
    val onPick: (ModelRole) -> Unit = { role ->
        if (ui.providers.isEmpty()) actions.openForm() else actions.pickRole(role)
    }

    PageBackground {
        // Padding is applied for the navigation bar, then for the keyboard. windowInsetsPadding
        // consumes what it applies, so the keyboard step adds only the part of the keyboard inset
        // that exceeds the navigation bar.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            // The title is the setup title during onboarding and the models title otherwise; the
            // back arrow calls the same onBack as system back.
            TopBar(title = if (onboarding) ModelSetupCopy.TITLE else ModelsCopy.TITLE, left = MikaIcons.back, onLeft = onBack, leftLabel = stringResource(R.string.back))
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                if (onboarding) {
                    Text(
                        ModelSetupCopy.LEAD,
                        color = colors.ink2,
                        fontSize = 14.5.sp,
                        lineHeight = 23.sp,
                        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                    )
                }
                // During onboarding, providers come before roles and there is no speech card or
                // context knob. Otherwise roles come first with the speech card and context
                // dialogs, and a usage link card follows when openUsage is non-null.
                if (onboarding) {
                    ProvidersSection(ui, actions)
                    RolesSection(ui, onPick, actions.setReasoningEffort, onSpeech = null)
                    FooterNote(ModelSetupCopy.ONBOARDING_NOTE)
                } else {
                    RolesSection(ui, onPick, actions.setReasoningEffort, onSpeech = actions.openSpeech, onContext = actions.setModelContext)
                    ProvidersSection(ui, actions)
                    actions.openUsage?.let { GroupCard { UsageHeadLink(it) } }
                }
                Spacer(Modifier.height(16.dp))
            }
            // The onboarding footer is only shown while the keyboard is hidden.
            val imeHidden = onboarding && WindowInsets.ime.getBottom(LocalDensity.current) == 0
            // getBottom is measured in pixels, and any nonzero value means the keyboard is up, so
            // the dots and the Next button drop out instead of sitting above it. Outside
            // onboarding imeHidden is always false, so no footer is drawn.
            if (imeHidden) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                ) {
                    // Marks the model step among three dots; the index comes from Onboarding.dot.
                    ProgressDots(current = Onboarding.dot(OnboardingStep.Model), count = 3, modifier = Modifier.padding(bottom = 14.dp))
                    // Next is enabled only as ui.canNext allows, and it calls onDone directly
                    // through actions.next.
                    MikaButton(
                        ModelSetupCopy.NEXT,
                        onClick = actions.next,
                        enabled = ui.canNext,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("setup-next"),
                    )
                }
            }
        }
    }
}

// Providers section: the provider list, the add-provider entry, the probe
// note, the pick-main-role prompt and the key note.
@Composable
private fun ProvidersSection(ui: ModelSetupUi, actions: ModelSetupActions) {
    val c = MikaTheme.colors
    // With no providers the label and card are skipped entirely, leaving only the notes below and
    // the form when it is shown.
    if (ui.providers.isNotEmpty()) {
        GroupLabel(ModelsCopy.PROVIDERS)
        GroupCard {
            // A signed-out account shows the fixed signed-out line instead of the listing summary.
            // The warning appears when some models are unverified, or when the provider is
            // untested but already serves a role; otherwise takeIf yields null and no warning is
            // shown. Only the row at index 0 is marked first.
            ui.providers.forEachIndexed { index, p ->
                val line = if (ui.signedOut(p)) ModelsCopy.CHATGPT_SIGNED_OUT
                else ModelsCopy.providerLine(p, ui.listing[p.id], ui.rolesOf(p))
                ProviderRow(
                    p = p,
                    line = line,
                    first = index == 0,
                    warning = ModelsCopy.UNVERIFIED.takeIf {
                        ui.unverified(p).isNotEmpty() ||
                            (ui.untested(p) && ui.rolesOf(p).isNotEmpty())
                    },
                ) { actions.openProvider(p.id) }
            }
            // The add entry is hidden while the form is open, so the form cannot be opened a
            // second time.
            if (!ui.showForm) {
                ListRow(
                    icon = MikaIcons.plus,
                    title = ModelsCopy.ADD_PROVIDER,
                    accent = true,
                    tone = TileTone.Accent,
                    onClick = actions.openForm,
                )
            }
        }
    }

    // Drawn in the warning color whenever the view model has a probe note; null hides it.
    ui.probeNote?.let { note ->
        FooterNote(note, modifier = Modifier.testTag("setup-probe-note"), color = c.warn)
    }

    // Prompt to choose the main model while a probe is pending and no main role is set
    ui.pickToProbe?.let {
        // The prompt needs both a pending probe pick and no main model; tapping it opens the Main
        // role picker directly.
        if (ui.roles.main == null) {
            Text(
                text = ModelSetupCopy.PICK_MAIN,
                color = c.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .padding(start = 16.dp, bottom = 12.dp)
                    .clickable { actions.pickRole(ModelRole.Main) }
                    .testTag("setup-pick-main")
                    .padding(vertical = 4.dp),
            )
        }
    }

    // The form sits below the provider card, and the key note shows whether or not the form is
    // open.
    if (ui.showForm) {
        AddProviderForm(ui, actions)
    }
    FooterNote(ModelsCopy.KEY_NOTE)
}

/** The add-provider form — preset chips, base URL / key / name / model inputs, and test-to-save. */
@Composable
private fun AddProviderForm(ui: ModelSetupUi, actions: ModelSetupActions) {
    val c = MikaTheme.colors
    // Every field value comes from ui.form and typing only calls actions, so the shown text
    // changes once the view model publishes the new form.
    val f = ui.form
    // These local flags reset whenever the form leaves composition: whether the key is shown in
    // clear text, and whether the untested-save dialog is open.
    var showKey by remember { mutableStateOf(false) }
    var confirmUntested by remember { mutableStateOf(false) }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupLabel(
            ModelsCopy.ADD_PROVIDER,
            Modifier.weight(1f),
        )
        // Cancel is offered only when there are providers to go back to.
        if (ui.providers.isNotEmpty()) {
            Text(
                ModelSetupCopy.CANCEL,
                Modifier.clickable(onClick = actions.closeForm).padding(horizontal = 4.dp, vertical = 6.dp),
                color = c.accent, fontSize = 13.sp,
            )
        }
    }
    // Account sign-in options come before the key-based presets; choosing one opens the sign-in
    // sheet through openSignIn.
    AccountSignInGroup(ui, onOpen = actions.openSignIn, openProvider = actions.openProvider)
    GroupLabel(ModelsCopy.KEY_GROUP)

    // ── 快捷填入 chips ──
    FlowRow(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each preset gets a chip, and selection compares labels. The custom preset shows a
        // localized label but is still selected and tagged by its own label. The click lambda is
        // remembered per actions and preset, so chips are not handed a new lambda on every
        // recomposition.
        ProviderPresets.all.forEach { p ->
            val chipLabel = if (p == ProviderPresets.custom) stringResource(R.string.preset_custom) else p.label
            SelectChip(
                text = chipLabel,
                selected = f.preset == p.label,
                onClick = remember(actions, p) { { actions.selectPreset(p.label) } }, modifier = Modifier.testTag("preset-${p.label}"),
            )
        }
    }

    GroupCard {
        // The protocol choice is shown only for a custom provider.
        if (f.isCustom) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(ModelSetupCopy.KIND, Modifier.padding(end = 12.dp), color = c.ink, style = MikaType.body)
                FlowRow(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // These are the protocol chips for a custom provider; one is drawn per allowed
                    // kind.
                    addProviderPresetChips(f, actions)
                }
            }
        }
        // The URL row is first in the card unless the protocol row of a custom provider sits above
        // it.
        if (f.urlEditable) {
            InputRow(
                label = ModelSetupCopy.BASE_URL,
                value = f.baseUrl,
                onChange = actions.setBaseUrl,
                placeholder = "https://…",
                first = !f.isCustom,
                keyboard = KeyboardType.Uri,
                modifier = Modifier.testTag("setup-base-url"),
            )
        }
        // A custom provider can be named. While the URL is valid the placeholder suggests the
        // default name; otherwise it shows a general hint.
        if (f.isCustom) {
            InputRow(
                label = ModelSetupCopy.NAME,
                value = f.name,
                onChange = actions.setName,
                placeholder = if (f.urlProblem == null) f.defaultName else ModelSetupCopy.NAME_HINT,
                modifier = Modifier.testTag("setup-name"),
            )
        }
        // The key row is always shown and is first only when no URL row sits above it. Its
        // placeholder says whether a key is required, and the text stays masked until the eye
        // button flips showKey.
        InputRow(
            label = "API Key",
            value = f.apiKey,
            onChange = actions.setApiKey,
            placeholder = if (f.keyRequired) ModelSetupCopy.KEY_HINT else ModelSetupCopy.KEY_OPTIONAL,
            first = !f.urlEditable,
            keyboard = KeyboardType.Password,
            secret = !showKey,
            modifier = Modifier.testTag("setup-api-key"),
            trailing = { keyVisibilityIcon(c, showKey) { showKey = !showKey } },
        )
        // The model ID row appears only when the form asks for it, and its example text follows
        // the form's exampleKind.
        if (f.showModel) {
            InputRow(
                label = ModelSetupCopy.MODEL_NAME,
                value = f.model,
                onChange = actions.setModel,
                placeholder = ModelSetupCopy.modelExample(f.exampleKind),
                keyboard = KeyboardType.Uri,
                modifier = Modifier.testTag("setup-model"),
            )
        }
    }
    // Toggle for typing the model ID by hand; hidden when the endpoint has no list.
    // The note shows while manual entry is on.
    if (!f.noList) {
        // Remembered with f as a key because it captures f.manual; a new form value rebuilds the
        // toggle so it never flips from a stale value.
        val manualToggle = remember(f, actions) { { actions.setManual(!f.manual) } }
        Text(
            if (f.manual) ModelSetupCopy.MANUAL_OFF else ModelSetupCopy.MANUAL_ON,
            Modifier
                .padding(start = 16.dp, top = 8.dp)
                .clickable(onClick = manualToggle)
                .padding(vertical = 4.dp)
                .testTag("setup-manual-model"),
            color = c.accent, fontSize = 13.sp,
        )
    }
    // The note about manual entry shows only while manual entry is on and the endpoint can list
    // models.
    if (f.manual && !f.noList) {
        FooterNote(ModelSetupCopy.MANUAL_NOTE, Modifier.testTag("setup-manual-note"))
    }
    // An invalid Base URL blocks the test — say what's wrong instead of a silent disabled button.
    if (f.urlEditable && f.baseUrl.isNotBlank() && f.urlProblem != null) {
        // The non-null assertion holds because the condition just checked urlProblem; a blank URL
        // never shows a problem note.
        FooterNote(f.urlProblem!!, color = c.bad)
    }
    // Offer to switch to the preset that matches the typed host.
    f.suggestedPreset?.let { match ->
        PresetSuggestion(f, match.label, onUse = remember(actions, match) { { actions.selectPreset(match.label) } })
    }
    // Nothing can be listed from this endpoint — say so.
    if (f.noList) {
        FooterNote(
            if (f.isCustom) ModelSetupCopy.NO_LIST_CUSTOM else ModelSetupCopy.NO_LIST_PRESET,
            Modifier.testTag("setup-no-list"),
        )
    }
    if (f.isSelfHosted) {
        FooterNote(
            ModelSetupCopy.SELF_HOSTED_NOTE,
            Modifier.testTag("setup-self-hosted"),
        )
    }
    // Warn when the key would be sent over an unencrypted URL.
    f.unencryptedWarning?.let {
        FooterNote(it, Modifier.testTag("setup-url-unencrypted"), color = c.warn)
    }
    // The label switches while a test is running; whether the button can be pressed depends only
    // on f.canTest.
    MikaButton(
        text = if (f.test == ListState.Running) ModelSetupCopy.TESTING else ModelSetupCopy.TEST_AND_SAVE,
        onClick = actions.testAndSave,
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp).testTag("setup-test"),
        kind = ButtonKind.Secondary,
        size = ButtonSize.Medium,
        enabled = f.canTest,
    )
    (f.test as? ListState.Failed)?.let { failed ->
        Text(
            ModelSetupCopy.failed(failed.message),
            Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp).testTag("setup-test-failed"),
            color = c.bad, fontSize = 13.sp, lineHeight = 18.sp,
        )
    }
    // Save without testing; asks for confirmation first.
    MikaButton(
        text = ModelSetupCopy.SAVE_UNTESTED,
        onClick = { confirmUntested = true },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("setup-save-untested"),
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
        enabled = f.canSaveUntested,
    )
    // Confirm closes the dialog before saving; tapping outside or pressing Cancel only closes it.
    if (confirmUntested) {
        MikaDialog(
            onDismissRequest = { confirmUntested = false },
            title = { Text(ModelSetupCopy.SAVE_UNTESTED) },
            text = { Text(ModelSetupCopy.saveUntestedBody) },
            confirmButton = { TextButton(onClick = { confirmUntested = false; actions.saveUntested() }) { Text(ModelSetupCopy.SAVE_UNTESTED) } },
            dismissButton = { TextButton(onClick = { confirmUntested = false }) { Text(ModelSetupCopy.CANCEL) } },
        )
    }
    // The test note ends the form in every state.
    FooterNote(ModelSetupCopy.TEST_NOTE, Modifier.padding(top = 6.dp))
}

/**
 * Shows a warning note built from the form, followed by a link that applies the matched preset.
 */
@Composable
private fun PresetSuggestion(form: AddForm, label: String, onUse: () -> Unit) {
    val colors = MikaTheme.colors
    FooterNote(
        ModelSetupCopy.presetSuggestion(form),
        Modifier.padding(top = 2.dp).testTag("setup-preset-hint"),
        colors.warn,
    )
    Text(
        ModelSetupCopy.usePreset(label),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        color = colors.accent,
        modifier = Modifier.padding(start = 16.dp, bottom = 12.dp)
            .clickable(onClick = onUse)
            .testTag("setup-use-preset")
            .padding(vertical = 4.dp),
    )
}

/** Welcome notice dialog for the ChatGPT preset. */
@Composable
private fun ChatGptWelcome(onDismiss: () -> Unit) {
    // Tapping outside and pressing confirm both call onDismiss, so either one ends the welcome.
    MikaDialog(
        onDismissRequest = onDismiss,
        title = { Text(ModelSetupCopy.chatGptWelcomeTitle) },
        text = {
            val colors = MikaTheme.colors
            Text(
                ModelSetupCopy.chatGptWelcomeNote,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                color = colors.ink2,
            )
        },
        confirmButton = {
            TextButton(
                onClick = onDismiss
            ) { AutoSizeText(ModelSetupCopy.chatGptWelcomeConfirm) }
        },
    )
}

// 角色区：列出每个模型角色的卡片及其可选旋钮。
@Composable
private fun RolesSection(
    ui: ModelSetupUi,
    onPick: (ModelRole) -> Unit,
    onReasoning: (ModelRole, String?) -> Unit,
    onSpeech: (() -> Unit)? = null,
    onContext: ((String, com.pelberio.mika.settings.ModelContextSettings) -> Boolean)? = null,
) {
    // One card per ModelRole entry, in declaration order. Each tag lowercases the role name with
    // Locale.ROOT, so tags do not change with the device locale.
    GroupLabel(ModelsCopy.ROLES)
    GroupCard {
        ModelRole.entries.forEachIndexed { i, role ->
            RoleCard(
                icon = ModelsCopy.roleIcon(role),
                label = ModelsCopy.roleLabel(role),
                line = ModelsCopy.roleLine(ui, role),
                first = i == 0,
                tag = "role-${role.name.lowercase(Locale.ROOT)}",
                onClick = { onPick(role) },
            )
            // 跟随主模型的角色只出推理旋钮。
            if (ui.roles[role] == RoleChoice.SameAsMain) {
                // A role that follows the main model gets only the reasoning control, placed
                // directly under its card.
                ReasoningControl(ui, role) { r -> onReasoning(role, r) }
            } else {
                // 独立角色按需出推理与上下文旋钮。
                val hasReasoning = hasReasoningAction(ui, role)
                // Context editing needs a save callback, which onboarding does not pass, plus a
                // concrete model choice with a resolvable config.
                val hasContext = onContext != null && hasModelContextControl(ui, role)
                // When neither knob applies, no divider row is drawn at all.
                if (hasReasoning || hasContext) {
                    // 顶部细线分隔，下面一行放旋钮。
                    Column(Modifier.padding(start = 70.dp, end = 16.dp)) {
                        Hairline(start = 0.dp)
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (hasReasoning) {
                                // When both knobs are present, each one takes an equal share of
                                // the row.
                                ReasoningControl(ui, role, Modifier.weight(1f)) { r -> onReasoning(role, r) }
                            }
                            if (hasReasoning && hasContext) {
                                // 两个旋钮之间的竖分隔线。
                                Box(
                                    Modifier
                                        .width(0.5.dp)
                                        .height(14.dp)
                                        .background(MikaTheme.colors.hair)
                                )
                            }
                            // onContext is checked again only so the compiler can smart-cast it to
                            // non-null; hasContext already implies it.
                            if (onContext != null && hasContext) {
                                ModelContextControl(ui, role, onContext, Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
        // 语音卡片放在角色列表末尾；onSpeech 为 null 时不渲染。
        if (onSpeech != null) {
            // The speech card is not marked first and always follows the role cards.
            RoleCard(
                icon = ModelsCopy.SPEECH_ICON,
                label = ModelsCopy.SPEECH_LABEL,
                line = ModelsCopy.speechLine(ui),
                tag = "role-speech",
                onClick = onSpeech,
            )
        }
    }
}

/**
 * True only for a role set to a specific model whose config the ui can resolve.
 */
private fun hasModelContextControl(ui: ModelSetupUi, role: ModelRole): Boolean =
    ui.roles[role] is RoleChoice.Model && ui.configFor(role) != null

// Button that opens a dialog for editing a model's context window and trigger token settings.
@Composable
private fun ModelContextControl(
    ui: ModelSetupUi,
    role: ModelRole,
    onSave: (configId: String, ModelContextSettings) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // These are the same checks as hasModelContextControl, repeated so that this composable draws
    // nothing when called for any other role.
    if (ui.roles[role] !is RoleChoice.Model) return
    val cfg = ui.configFor(role) ?: return
    val provider = ui.providerOf(cfg)
    // Saved settings are looked up by model name on the owning provider. With no provider or no
    // entry, an empty ModelContextSettings is the starting point.
    val saved = provider?.contextSettings?.get(cfg.model) ?: ModelContextSettings()
    // Saveable and keyed on the config id, so the dialog stays open across recreation, and a
    // different config starts with it closed.
    var open by rememberSaveable(cfg.id) { mutableStateOf(false) }
    ModelOptionButton(
        text = stringResource(R.string.model_context_title),
        tag = "context-${role.name.lowercase()}",
        modifier = modifier,
        onClick = { open = true },
    )
    // Returning here keeps the field state below out of composition while the dialog is closed, so
    // that state is dropped. Reopening then seeds the fields from the saved settings instead of
    // keeping abandoned edits.
    if (!open) return

    // The fields hold text seeded from the saved token counts; a null count becomes an empty
    // field.
    var window by rememberSaveable(cfg.id) { mutableStateOf(saved.windowTokens?.toString().orEmpty()) }
    var trigger by rememberSaveable(cfg.id) { mutableStateOf(saved.triggerTokens?.toString().orEmpty()) }
    // Not saveable, so a failed-save message is not restored after recreation.
    var saveFailed by remember { mutableStateOf(false) }

    // This local function, not the file-level positiveInt, is the one the dialog calls. It trims,
    // then parses: " 8000 " gives 8000, while "0", "-5", "abc" and numbers beyond the Int range
    // give null.
    fun positiveInt(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it > 0 }

    // These are the settings Save would store; a blank or invalid field becomes null.
    val edited = ModelContextSettings(
        windowTokens = positiveInt(window),
        triggerTokens = positiveInt(trigger),
    )
    // The model's own context size, which may be null; limits combines it with the edited values.
    val model = cfg.capabilities.contextTokens
    // effective.window, effective.trigger and effective.percent feed the placeholder, the
    // effective line and the trigger check.
    val effective = edited.limits(model)
    // A blank window is accepted because null means no override; any other text must parse to a
    // positive number.
    val windowError = window.isNotBlank() && edited.windowTokens == null
    // A valid trigger is still rejected when the effective limits would change it.
    val triggerError = trigger.isNotBlank() && (
        edited.triggerTokens == null || (!windowError && edited.triggerTokens != effective.trigger)
        )
    val numberKeyboard = KeyboardOptions(keyboardType = KeyboardType.Number)

    // imePadding keeps the dialog above the keyboard; tapping outside closes it without saving.
    MikaDialog(
        onDismissRequest = { open = false },
        modifier = Modifier.imePadding(),
        title = { Text(stringResource(R.string.model_context_dialog_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(cfg.model)
                Text(stringResource(R.string.model_context_note))
                // Any edit clears the save-failed message, so the message only ever describes the
                // last attempt. The placeholder shows the model's own context size when it is
                // known.
                OutlinedTextField(
                    value = window,
                    onValueChange = {
                        window = it
                        saveFailed = false
                    },
                    label = { Text(stringResource(R.string.model_context_window)) },
                    placeholder = { Text(model?.let(::formatContextTokens).orEmpty()) },
                    singleLine = true,
                    isError = windowError,
                    supportingText = if (windowError) {
                        { Text(stringResource(R.string.model_context_window_error)) }
                    } else null,
                    keyboardOptions = numberKeyboard,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("context-window"),
                )
                // The placeholder shows the effective trigger that would apply with this field
                // left blank, together with its percent.
                OutlinedTextField(
                    value = trigger,
                    onValueChange = {
                        trigger = it
                        saveFailed = false
                    },
                    label = { Text(stringResource(R.string.model_context_trigger)) },
                    placeholder = {
                        Text(
                            "${formatContextTokens(effective.trigger)} (${effective.percent}%)"
                        )
                    },
                    singleLine = true,
                    isError = triggerError,
                    supportingText = {
                        Text(
                            when {
                                // An invalid window takes precedence, so the trigger hint waits
                                // for it.
                                windowError -> stringResource(R.string.model_context_waiting_for_window)
                                triggerError -> stringResource(R.string.model_context_trigger_error)
                                else -> stringResource(R.string.model_context_trigger_hint)
                            }
                        )
                    },
                    keyboardOptions = numberKeyboard,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("context-trigger"),
                )
                // The effective line appears only when both inputs are usable: a valid window, and
                // a trigger that is blank or parseable.
                if (!windowError && (trigger.isBlank() || edited.triggerTokens != null)) {
                    Text(
                        text = stringResource(
                            R.string.model_context_effective,
                            effective.window,
                            effective.trigger,
                        ),
                        modifier = Modifier.testTag("context-effective"),
                    )
                }
                // Reset only blanks the fields. Nothing is stored until Save, which then stores
                // both values as null.
                TextButton(
                    onClick = {
                        window = ""
                        trigger = ""
                        saveFailed = false
                    },
                ) { Text(stringResource(R.string.model_context_reset)) }
                // Shown after onSave returns false, and cleared by any edit or by reset.
                if (saveFailed) {
                    Text(
                        stringResource(R.string.model_context_save_failed),
                        color = MikaTheme.colors.bad,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (onSave(cfg.id, edited)) {
                        // The dialog closes only when onSave reports that the settings were
                        // stored.
                        open = false
                    } else {
                        // The dialog stays open with the failure line, so the user can change the
                        // values or cancel.
                        saveFailed = true
                    }
                },
                enabled = !windowError && !triggerError,
                modifier = Modifier.testTag("context-save"),
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = { open = false }) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}

/** 模型各能力的短标签。
 *  强标签在 accent 为真时用 Accent，其余用 Neutral——判定逻辑见 [ModelSetupCopy.tags]。*/
@Composable fun Tags(o: ModelOption, forVision: Boolean = false, accent: Boolean = true) {
    // Each pair from ModelSetupCopy.tags is a label plus a strong flag. A strong tag is accented
    // only when accent is true, so passing accent = false renders every tag neutral.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ModelSetupCopy.tags(o, forVision).forEach { (t, strong) ->
            // “待验证”统一走中性灰（不亮醒目色），与“已确认”成对比
            CapabilityTag(t, if (strong && accent) TagTone.Accent else TagTone.Neutral)
        }
    }
}

/**
 * These are plain read and write wrappers over the context-dialog state holders; each one forwards
 * to value.
 */
private fun readModelContextOpen(v: MutableState<Boolean>): Boolean = v.value

private fun writeModelContextOpen(v: MutableState<Boolean>, value: Boolean) { v.value = value }

private fun readModelContextWindow(v: MutableState<String>): String = v.value

private fun writeModelContextWindow(v: MutableState<String>, value: String) { v.value = value }

private fun readModelContextTrigger(v: MutableState<String>): String = v.value

private fun writeModelContextTrigger(v: MutableState<String>, value: String) { v.value = value }

private fun readModelContextSaveFailed(v: MutableState<Boolean>): Boolean = v.value

private fun writeModelContextSaveFailed(v: MutableState<Boolean>, value: Boolean) { v.value = value }

// Only plain digits are accepted; the result must be greater than zero.
private fun positiveInt(s: String): Int? = s.trim().takeIf { t -> t.all { it in '0'..'9' } }?.toIntOrNull()?.takeIf { it > 0 }

/**
 * Callers get the same style instance as ModelIdStyle under the getter name the property itself
 * gives up.
 */
fun getModelIdStyle(): TextStyle = ModelIdStyle

// Helpers that read and write the screen's Compose state
// and forward the model setup actions (pick, key change, sign-in, sign-out) to the view model.
private fun currentUi(ui: State<ModelSetupUi>): ModelSetupUi {
	// Reads the current snapshot of the collected state, so callers see the latest ui at call
	// time, not at capture time.
	return ui.value
}

private fun pickingRole(picking: MutableState<ModelRole?>): ModelRole? {
	return picking.value
}

/**
 * Setting null closes the role picker.
 */
private fun setPickingRole(picking: MutableState<ModelRole?>, value: ModelRole?) {
	picking.value = value
}

private fun openProvider(openProvider: MutableState<String?>): String? {
	return openProvider.value
}

/**
 * Setting null closes the provider page.
 */
private fun setOpenProvider(openProvider: MutableState<String?>, value: String?) {
	openProvider.value = value
}

private fun allModels(allModels: MutableState<Boolean>): Boolean {
	return allModels.value
}

private fun setAllModels(allModels: MutableState<Boolean>, value: Boolean) {
	allModels.value = value
}

private fun signInSheetKind(signInSheet: MutableState<SignInKind?>): SignInKind? {
	return signInSheet.value
}

/**
 * Setting null hides the sign-in sheet.
 */
private fun setSignInSheetKind(signInSheet: MutableState<SignInKind?>, value: SignInKind?) {
	signInSheet.value = value
}

private fun refreshProvider(vm: ModelSetupViewModel, p: Provider) {
	vm.refresh(p.id)
}

private fun changeProviderKey(vm: ModelSetupViewModel, p: Provider, key: String) {
	vm.changeKey(p.id, key)
}

private fun removeProvider(
	vm: ModelSetupViewModel,
	p: Provider,
	openProvider: MutableState<String?>,
	allModels: MutableState<Boolean>,
) {
	// The route is cleared after the removal so the screen does not stay on a page whose provider
	// is gone.
	vm.removeProvider(p.id)
	setOpenProvider(openProvider, null)
	setAllModels(allModels, false)
}

private fun pickModel(vm: ModelSetupViewModel, p: Provider, role: ModelRole, model: String) {
	vm.pick(role, p.id, model)
}

private fun setModelVision(vm: ModelSetupViewModel, p: Provider, model: String, sees: Boolean) {
	vm.setModelVision(p.id, model, sees)
}

private fun retestProvider(vm: ModelSetupViewModel, p: Provider) {
	vm.retest(p.id)
}

// Account kinds open their sign-in sheet; without a kind the ChatGPT sign-in starts directly.
private fun onSignInClick(kind: SignInKind?, vm: ModelSetupViewModel, signInSheet: MutableState<SignInKind?>) {
	if (kind != null) setSignInSheetKind(signInSheet, kind) else vm.signInWithChatGpt()
}

private fun onSignOutClick(kind: SignInKind?, vm: ModelSetupViewModel, p: Provider) {
	val id = p.id
	// A non-null kind means an account sign-out; null means the ChatGpt sign-out.
	if (kind != null) vm.signOutAccount(id) else vm.signOutChatGpt(id)
}

private fun openAccountPage(context: Context, kind: SignInKind?) {
	// Xai and OpenRouter each open their own account page; null or any other kind falls to the
	// usage settings page.
	val url = when (kind) {
		SignInKind.Xai -> "https://accounts.x.ai"
		SignInKind.OpenRouter -> "https://openrouter.ai/settings/keys"
		else -> "https://chatgpt.com/settings/usage"
	}
	openInBrowser(context, url)
}

private fun useAsMain(vm: ModelSetupViewModel, p: Provider) {
	vm.useAsMain(p.id)
}

private fun pickWithProbe(
	role: ModelRole,
	vm: ModelSetupViewModel,
	ui: State<ModelSetupUi>,
	picking: MutableState<ModelRole?>,
	pid: String,
	model: String,
) {
	// When the ui says this provider must be probed before picking, the pick goes through
	// pickManual, and the picker closes only when the view model calls back. Otherwise the pick is
	// made and the picker closes at once.
	if (currentUi(ui).probeBeforePick(role, pid)) {
		vm.pickManual(role, pid, model) { setPickingRole(picking, null) }
	} else {
		vm.pick(role, pid, model)
		setPickingRole(picking, null)
	}
}

private fun pickManualAndClose(
	vm: ModelSetupViewModel,
	role: ModelRole,
	picking: MutableState<ModelRole?>,
	pid: String,
	model: String,
) {
	// The picker closes only from the callback, never right away.
	vm.pickManual(role, pid, model) { setPickingRole(picking, null) }
}

// Closes every open sheet and opens the key form, preselecting the kind's preset if it has one.
private fun openFormWithPreset(
	vm: ModelSetupViewModel,
	signInSheet: MutableState<SignInKind?>,
	openProvider: MutableState<String?>,
	picking: MutableState<ModelRole?>,
	k: SignInKind,
) {
	// Every route is cleared first so the form opens on the main page with nothing over it. The
	// preset is selected after openForm, and only when the kind has one.
	setSignInSheetKind(signInSheet, null)
	setOpenProvider(openProvider, null)
	setPickingRole(picking, null)
	vm.openForm()
	k.keyPreset?.let { vm.selectPreset(it) }
}

private fun dismissSignInSheet(
	vm: ModelSetupViewModel,
	signInSheet: MutableState<SignInKind?>,
	ui: State<ModelSetupUi>,
) {
	setSignInSheetKind(signInSheet, null)
	// A running account sign-in is left alone; only when none is running is the account failure
	// dismissed.
	if (!currentUi(ui).accountSignIn.running) vm.dismissAccountFailure()
}

/** The row that opens the usage page. */
@Composable
private fun UsageHeadLink(onOpen: () -> Unit) {
    // first is true because this link is the only row in its card.
    ListRow(
        icon = MikaIcons.clock, title = stringResource(R.string.models_usage_link),
        subtitle = stringResource(R.string.models_usage_link_sub), first = true, chevron = true,
        onClick = onOpen,
    )
}

/** One chip per protocol a custom provider may speak. */
@Composable
private fun addProviderPresetChips(f: AddForm, actions: ModelSetupActions) {
    // Offers every provider kind except ChatGpt, so a custom provider cannot choose that protocol.
    ProviderConfig.Kind.entries.filter { it != ProviderConfig.Kind.ChatGpt }.forEach { kind ->
        SelectChip(
            text = ModelsCopy.kindLabel(kind),
            selected = f.kind == kind,
            onClick = { actions.setKind(kind) },
            small = true,
            modifier = Modifier.testTag("kind-${kind.name}"),
        )
    }
}

/** The eye button that shows or hides the typed key. */
@Composable
private fun keyVisibilityIcon(c: MikaColors, shown: Boolean, onToggle: () -> Unit) {
    androidx.compose.material3.IconButton(onClick = onToggle, modifier = Modifier.testTag("setup-key-visibility")) {
        // The icon shows the action: eye-off while the key is visible, and the key icon while it
        // is masked. The content description flips the same way.
        androidx.compose.material3.Icon(
            if (shown) MikaIcons.eyeOff else MikaIcons.key,
            contentDescription = stringResource(if (shown) R.string.models_key_hide else R.string.models_key_show),
            tint = c.ink3,
        )
    }
}

/** A context size in tokens, shortened (128000 → 128.0K). */
private fun formatContextTokens(tokens: Int): String = UsageCopy.tokens(tokens.toLong())
