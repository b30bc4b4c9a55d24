/*
 * Compose screens for viewing and changing which model each role uses and how each model provider
 * is connected. Screen state comes in as a ModelSetupUi snapshot (roles, providers, options,
 * listing and sign-in states), and user choices go back out through the RolePickerActions and
 * ProviderDetailActions callbacks rather than being changed here. ModelsScreen hands everything to
 * ModelSetupScreen; the pages built here (role picker, provider detail, full model list) share the
 * Page scaffold or a similar inset-padded column. Short-lived UI state such as filter text, the
 * open "Use as" sheet and open dialogs is kept locally with remember or rememberSaveable.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.theme.MikaColors
import androidx.compose.foundation.layout.ColumnScope
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaRadius
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Threshold for showing the role picker's filter field, compared against the unfiltered model
 * count across all providers: 9 models show the field, 8 do not.
 */
private const val FILTER_FROM = 8

const val MODEL_PREVIEW = 3

/**
 * Overflow threshold for one provider's matches in the role picker: with 95 matches the footer
 * reports 95 - 80 = 15 more, but only when no earlier status note for that provider takes the
 * footer slot.
 */
private const val PICK_AT_MOST = 80

/**
 * Models screen entry point: the model setup screen shown as a regular page rather than
 * during onboarding.
 */
@Composable
fun ModelsScreen(
    store: ProviderStore,
    onBack: () -> Unit,
    onOpenSpeech: (() -> Unit)? = null,
    onOpenUsage: (() -> Unit)? = null,
) {
    // All of the role/picker/account/IO logic lives in ModelSetupScreen; both back and
    // continue simply leave the page here.
    ModelSetupScreen(store, onboarding = false, onBack = onBack, onDone = onBack, onOpenSpeech = onOpenSpeech, onOpenUsage = onOpenUsage)
}

/**
 * Shape for the 40 dp icon tile in RoleCard, built once at file level instead of on every
 * recomposition.
 */
private val RoleTileShape = RoundedCornerShape(12.dp)

/**
 * Sub-page scaffold used by the Models screen: the page background, a back bar (see [TopBar])
 * and vertically scrollable content below it. The content takes the remaining height via a
 * weight + verticalScroll modifier pair instead of Modifier.fillMax* above verticalScroll.
 */
@Composable
fun Page(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The navigation bar and keyboard insets are padded on the outer column, so both the top bar
    // and the scrolling content sit above them.
    PageBackground {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    // Keeps the content above the on-screen keyboard.
                    .windowInsetsPadding(WindowInsets.ime),
        ) {
            // The back arrow's accessibility label comes from a string resource, so it follows the
            // app's locale.
            TopBar(title, MikaIcons.back, onBack, stringResource(R.string.back))
            // The padding is applied after verticalScroll, so it sits inside the scrolled content
            // and scrolls with it; the 24 dp bottom gap keeps the last item clear of the screen
            // edge.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
                content = { content() },
            )
        }
    }
}

/**
 * 模型设置一行：
 *   [图标磁贴]  标签                          ›
 *               标题
 *               副标题（非空时）
 * title 是模型 ID 时用 mono；未配置时用淡色。
 */
@Composable
fun RoleCard(
    icon: ImageVector,
    label: String,
    line: ModelsCopy.RoleLine,
    first: Boolean = false,
    tag: String,
    onClick: () -> Unit,
) {
    // Theme colours are read once and used for the tile, title and subtitle colours below.
    val c = MikaTheme.colors
    Column {
        // The divider is drawn only between rows, never above the first one, and with a zero start
        // inset so it spans the whole card width.
        if (!first) Hairline(0.dp)
        // clickable comes before padding, so the whole padded row is the touch target; the
        // caller-supplied tag lets UI tests find each role row.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag(tag)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon has no content description because the label text next to it already names
            // the row.
            Box(
                modifier = Modifier.size(40.dp).background(c.neutralSoft, RoleTileShape),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, modifier = Modifier.size(21.dp), tint = c.ink) }
            // The weighted column takes all width between the tile and the chevron, so long titles
            // ellipsize before reaching the chevron.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = c.ink3, fontSize = 12.5.sp, lineHeight = 17.sp)
                // An unset role shows its placeholder title in the muted ink3 colour, and a title
                // that is a model ID uses a monospace font; either way it is cut to one line.
                Text(
                    line.title,
                    color = if (line.unset) c.ink3 else c.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = if (line.isModel) FontFamily.Monospace else null,
                    lineHeight = 22.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 1.dp),
                )
                // An empty subtitle adds no line at all; a non-empty one is green (ok) when
                // subtitleOk is set and ink2 otherwise.
                if (line.subtitle.isNotEmpty()) {
                    Text(
                        line.subtitle,
                        color = if (line.subtitleOk) c.ok else c.ink2,
                        style = MikaType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 1.dp),
                    )
                }
            }
            // The chevron marks the row as opening another page.
            RowChevron()
        }
    }
}

// One provider line with an initial badge, its name, a status line and an optional
// warning, plus a chevron.
@Composable
fun ProviderRow(
    p: Provider,
    line: String,
    first: Boolean,
    warning: String? = null,
    onClick: () -> Unit,
) {
    // Theme colours for the badge, name, status line and warning.
    val c = MikaTheme.colors
    Column {
        // Divider only between provider rows, using Hairline's default inset.
        if (!first) Hairline()
        // The test tag is built from the provider name, so tests find rows by the name the user
        // gave.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onClick() }
                .testTag("provider-${p.name}")
                .padding(horizontal = 16.dp)
                .padding(vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // First character of the provider name, upper-cased, as the badge letter; an empty
            // name gives an empty badge, since take(1) on "" returns "".
            val initial = p.name.take(1).uppercase()
            // The badge tile uses the shared tile size and shape from the theme, not RoleCard's
            // fixed 40 dp shape.
            Box(
                modifier = Modifier.size(MikaSize.tile).background(c.neutralSoft, MikaShapes.tile),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initial,
                    color = c.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                // The shown name goes through ModelsCopy.providerName rather than p.name, and is
                // kept to one line.
                Text(text = ModelsCopy.providerName(p), style = MikaType.body, color = c.ink, maxLines = 1)
                // The status line is not line-limited and may wrap.
                Text(
                    text = line,
                    style = MikaType.caption,
                    color = c.ink3,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // The warning line is drawn for any non-null value; an empty string still adds a
                // padded, empty line.
                if (warning != null) {
                    Text(
                        text = warning,
                        style = MikaType.caption,
                        color = c.warn,
                        modifier = Modifier.padding(top = 2.dp).testTag("provider-warning-${p.name}"),
                    )
                }
            }
            // The chevron marks the row as opening the provider's detail page.
            RowChevron()
        }
    }
}

/**
 * Fixed choices a role offers above its model list: Main gets none, Vision gets "same as main" and
 * "off", and any other role gets only "same as main" (take(1) of the two-item list).
 */
fun fixedChoices(role: ModelRole): List<RoleChoice> {
    // Main is the reference the other roles can follow, so it offers no fixed choice.
    if (role == ModelRole.Main) {
        return emptyList()
    }
    val sameAsMain = listOf(RoleChoice.SameAsMain, RoleChoice.Off)
    return if (role == ModelRole.Vision) sameAsMain else sameAsMain.take(1)
}

/**
 * Picks the model for a role from the models already added.
 * The fixed choices sit apart at the top.
 */
@Composable
fun RolePickerContent(
    ui: ModelSetupUi,
    role: ModelRole,
    actions: RolePickerActions,
    onBack: () -> Unit,
) {
    // Role picker body. The fixed choices, the filterable per-provider model groups with their
    // status notes, and the add-provider row are stacked in that order.
    val c = MikaTheme.colors
    // rememberSaveable keeps the typed filter across configuration changes and process recreation.
    var filter by rememberSaveable { mutableStateOf("") }
    // Each provider is paired with its options on every recomposition, so the groups follow the
    // latest ui snapshot.
    val groups = ui.providers.map { it to ui.options(it) }
    // The total counts unfiltered options, so the filter field does not disappear while typing
    // narrows the visible list.
    val total = groups.sumOf { it.second.size }
    // The query is trimmed, so text made only of spaces counts as no filter.
    val q = filter.trim()

    Page(title = ModelsCopy.roleName(role), onBack = onBack) {
        Text(
            text = ModelsCopy.roleHint(role),
            color = c.ink2,
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )

        // Fixed choices at the top; the filter doesn't apply to them.
        val fixed = fixedChoices(role)
        // Main has no fixed choices, so it gets no empty card here.
        if (fixed.isNotEmpty()) {
            GroupCard {
                fixedRows(fixed, ui, role, actions)
            }
        }

        // The filter field only shows once there are more than 8 models.
        if (total > FILTER_FROM) {
            // The label and search field appear together, only above the threshold.
            GroupLabel(ModelsCopy.PICK_FROM, Modifier.padding(top = 8.dp))
            Box(Modifier.padding(bottom = 4.dp)) {
                SearchField(
                    filter,
                    { filter = it },
                    ModelsCopy.FILTER_HINT,
                    Modifier.testTag("model-filter"),
                )
            }
        }

        // Records whether any provider group was drawn, for the no-match note after the loop.
        var shown = false
        // Case-insensitive substring match on the model ID: the query "gpt" keeps "GPT-4o" and
        // "my-gpt". An empty query keeps every option.
        groups.forEach { (p, options) ->
            val match = options.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }
            // A provider whose model list came back empty.
            val models = p.models
            // True only when the provider has a model list that is empty; a null list does not
            // count.
            val nothingToOffer = models != null && models.isEmpty()
            // While filtering, a provider with no matches is skipped entirely; without a query,
            // every provider is drawn even with zero options, so its manual entry row stays
            // reachable.
            if (q.isNotEmpty() && match.isEmpty()) return@forEach
            shown = true
            // This provider's model-listing state, read for the footer below.
            val probe = ui.listing[p.id]
            // Each group is headed by the provider's display name.
            GroupLabel(ModelsCopy.providerName(p))
            // All matches are passed on; the footer below reports the count beyond PICK_AT_MOST.
            GroupCard {
                modelRows(match, p, ui, actions, role)
            }
            // The manual pick status goes before the listing status.
            val manual = ui.manualPick[p.id]
            // At most one footer note is shown per provider, taken from the first true branch in
            // this order: manual-pick failure, manual pick running (unless the provider has an
            // empty list), listing running, listing failed, match overflow. For example, a failed
            // listing with 100 matches shows only the failure.
            when {
                manual is ListState.Failed ->
                    FooterNote(manual.message, Modifier.testTag("manual-model-failed"), color = c.bad)
                !nothingToOffer && manual == ListState.Running ->
                    FooterNote(ModelSetupCopy.TESTING, Modifier.testTag("pick-probe-running"))
                probe == ListState.Running ->
                    FooterNote(ModelsCopy.LISTING)
                probe is ListState.Failed ->
                    FooterNote(ModelSetupCopy.failed(probe.message), color = c.bad)
                match.size > PICK_AT_MOST ->
                    FooterNote(ModelsCopy.more(match.size - PICK_AT_MOST))
            }
        }
        // Shown only when a query is typed and every provider was skipped for having no matches.
        if (q.isNotEmpty() && !shown) FooterNote(ModelsCopy.NO_MATCH)
        // With no providers at all, the picker explains that models must first be added.
        if (ui.providers.isEmpty()) FooterNote(ModelsCopy.ROLE_EMPTY)

        // The add-provider row always closes the picker, whatever the filter.
        GroupCard(modifier = Modifier.padding(top = 8.dp)) {
            pickerNoteCard(c, actions)
        }
        // The picker's general note always comes last.
        FooterNote(ModelsCopy.PICKER_NOTE)
    }
}

/** What the role picker does: pick a listed or typed model, take a fixed choice, or add a provider. */
class RolePickerActions(
    val pick: (providerId: String, model: String) -> Unit,
    val pickManual: (providerId: String, model: String) -> Unit,
    val choose: (RoleChoice) -> Unit,
    val addProvider: () -> Unit,
)

/** The fixed choices (same as main, off) as radio rows. */
@Composable
private fun ColumnScope.fixedRows(fixed: List<RoleChoice>, ui: ModelSetupUi, role: ModelRole, actions: RolePickerActions) {
    /**
     * Each fixed choice becomes a radio row. It is selected when the role's current choice equals
     * it, tapping it calls choose, and only the first row is marked first so the dividers line up.
     */
    fixed.forEachIndexed { i, choice ->
        RadioRow(
            title = if (choice == RoleChoice.Off) tr(R.string.models_choice_off) else tr(R.string.models_choice_same_as_main),
            selected = ui.roles[role] == choice,
            onClick = { actions.choose(choice) },
            first = i == 0,
        )
    }
}

/** One provider's models as radio rows, then the manual entry row. */
@Composable
private fun ColumnScope.modelRows(shown: List<ModelOption>, p: Provider, ui: ModelSetupUi, actions: RolePickerActions, role: ModelRole) =
    with(RolePickerModelsContent(shown, p, ui, actions, role)) { invoke() }

/** The row that adds a provider, at the end of the picker. */
@Composable
private fun ColumnScope.pickerNoteCard(c: MikaColors, actions: RolePickerActions) =
    with(RolePickerAddProviderRow(c, actions)) { invoke() }

/** A dialog title or button text on the models pages, in the label style. */
@Composable
fun ModelsTitleText(text: String) {
    Text(text, style = MikaType.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

// Manual model entry row, which lets the user type a model name and use it.
@Composable
fun ManualModel(
    p: Provider,
    state: ListState,
    first: Boolean,
    onUse: (String) -> Unit,
) {
    // The typed model name survives configuration changes via rememberSaveable.
    var name by rememberSaveable { mutableStateOf("") }
    // A running manual test locks the row until it finishes or fails.
    val running = state == ListState.Running
    // "Use" is active only for a non-blank name and while no test is running.
    val enabled = name.isNotBlank() && !running
    // A preset matched from the base URL decides the placeholder's example model, ahead of the
    // provider's own kind.
    val preset = ProviderPresets.forHost(p.baseUrl)
    val kind = preset?.kind ?: p.kind
    // The "Use" text is placed as the row's trailing slot.
    InputRow(
        label = ModelsCopy.MODEL_NAME,
        placeholder = ModelSetupCopy.modelExample(kind),
        value = name,
        onChange = { name = it },
        first = first,
        modifier = Modifier.testTag("manual-model"),
    ) {
        // The text acts as the button. It reads "testing" while running, is greyed when disabled,
        // and passes the trimmed name, so "  gpt-x " arrives as "gpt-x".
        Text(
            text = if (running) ModelSetupCopy.TESTING else ModelsCopy.USE,
            modifier =
                Modifier
                    .clickable(enabled = enabled) { onUse(name.trim()) }
                    .testTag("manual-model-use"),
            color = if (enabled) MikaTheme.colors.accent else MikaTheme.colors.ink3,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Provider detail page: a connection section chosen by provider kind, the model list with refresh,
 * warning and retest notes, and a delete action. Dialogs for changing the key and confirming
 * deletion, and the "Use as" sheet, are drawn outside the page column.
 */
@Composable
fun ProviderDetailContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    // Theme colours for the notes, warnings and the delete row.
    val c = MikaTheme.colors
    // The MutableState object itself is kept so it can be handed to ProviderDetailGroupCard, which
    // opens the key dialog through it; the delegate below reads and closes it here.
    val changingKeyState = remember { mutableStateOf(false) }
    var changingKey by changingKeyState
    // Whether the delete confirmation dialog is open.
    var confirmDelete by remember { mutableStateOf(false) }
    /** The "Use as…" sheet is open for this picked model. */
    val usingState = remember { mutableStateOf<ModelOption?>(null) }
    // Delegated view of usingState, used to open and close the sheet.
    var using by usingState
    // A provider with no listing entry yet is treated as Idle wherever a state is required below.
    val loading = ui.listing[p.id]
    // Options in display order, used both for the models card and for the empty-list notes.
    val models = ui.sortedOptions(p)
    Page(title = ModelsCopy.providerName(p), onBack = onBack) {
        // ── Connection ──
        GroupLabel(text = ModelsCopy.CONNECTION)
        // ChatGPT uses its own sign-in section; xAI or a provider whose signIn is "openrouter"
        // uses the account section; every other provider gets the key-based connection card.
        when {
            // The ChatGPT account section replaces the API key card.
            p.kind == ProviderConfig.Kind.ChatGpt ->
                ChatGptConnection(ui = ui, state = loading ?: ListState.Idle, actions = actions)
            // xAI and OpenRouter are signed in through an account rather than a typed key.
            p.kind == ProviderConfig.Kind.Xai || p.signIn == "openrouter" ->
                AccountConnection(ui = ui, p = p, state = loading ?: ListState.Idle, actions = actions)
            // The key itself is changed through the dialog below.
            else -> GroupCard {
                // Receives changingKeyState so a row in the card can open the change-key dialog.
                with(ProviderDetailGroupCard(loading ?: ListState.Idle, p, changingKeyState, ui)) { Content() }
            }
        }
        (loading as? ListState.Failed)?.let {
            // A listing failure is reported under whichever connection section was drawn.
            FooterNote(text = ModelSetupCopy.failed(it.message), color = c.bad)
        }

        // ── Models ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted label pushes the refresh button to the row's end.
            GroupLabel(text = ModelsCopy.MODELS, modifier = Modifier.weight(1f))
            // Refresh is disabled while a listing is running, so listings cannot overlap from this
            // button.
            BarIconButton(icon = MikaIcons.refresh,
                label = ModelsCopy.REFRESH,
                onClick = actions.refresh,
                enabled = loading != ListState.Running)
        }
        // With no options, neither the card nor its note is drawn; the notes further down explain
        // why.
        if (models.isNotEmpty()) {
            GroupCard {
                with(ProviderModelsRows(models, c, actions, ui, p, usingState)) { Content() }
            }
            // The models note appears only under a non-empty list.
            FooterNote(text = ModelsCopy.MODELS_NOTE)
        }
        // Untested providers get the untested warning; otherwise unverified models are listed.
        val untested = ui.untested(p)
        // Models of this provider that still lack proof; an empty result means nothing to retest.
        val unverified = ui.unverified(p)
        // The untested warning takes precedence, so at most one of the two warnings shows.
        if (untested) {
            FooterNote(text = ModelsCopy.UNTESTED_NOTE, color = c.warn,
                modifier = Modifier.testTag("provider-untested"))
        } else if (unverified.isNotEmpty()) {
            // The warning lists the unverified models themselves.
            FooterNote(text = ModelsCopy.unverifiedNote(unverified), color = c.warn,
                modifier = Modifier.testTag("provider-unverified"))
        }
        // Test only when this list actually contains models without proof.
        if (unverified.isNotEmpty()) {
            // This provider's retest state, separate from its listing state.
            val test = ui.retest[p.id]
            // While a retest runs, the button shows "testing" and is disabled, so a second retest
            // cannot start.
            MikaButton(text = if (test == ListState.Running) ModelSetupCopy.TESTING
                    else ModelsCopy.RETEST,
                onClick = actions.retest,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                    .testTag("provider-retest"),
                kind = ButtonKind.Secondary,
                size = ButtonSize.Medium,
                enabled = test != ListState.Running)
            (test as? ListState.Failed)?.let {
                // A retest failure shows its message directly, without the failed() wrapper used
                // for listings.
                FooterNote(text = it.message, color = c.bad,
                    modifier = Modifier.testTag("provider-retest-failed"))
            }
        }
        // A fetched but empty list gives the no-list note unless the untested warning already
        // covers it; a missing list with no options gives the not-listed note, but not while a
        // listing is still running.
        if (p.models?.isEmpty() == true && !untested) FooterNote(text = ModelsCopy.NO_LIST_NOTE)
        else if (p.models == null && models.isEmpty() && loading != ListState.Running)
            FooterNote(text = ModelsCopy.NOT_LISTED)

        // Delete.
        GroupCard(modifier = Modifier.padding(top = 8.dp)) {
            // Tapping delete only opens the confirmation dialog; nothing is removed yet.
            ActionRow(text = ModelsCopy.DELETE, icon = MikaIcons.deleteSweep, color = c.bad,
                onClick = { confirmDelete = true }, testTag = "delete-provider")
        }
    }

    using?.let { opt ->
        UseAsSheet(ui = ui, p = p, model = opt.id,
            onUse = { role -> actions.use(role, opt.id) },
            onVision = { vision -> actions.setVision(opt.id, vision) },
            onDismiss = { using = null })
    }
    // The change-key dialog is composed only while open.
    if (changingKey) {
        // Being remembered inside the condition, the key field starts empty each time the dialog
        // opens, because it leaves composition on close.
        var key by remember { mutableStateOf("") }
        // Dismissing by tapping outside or pressing back closes the dialog without saving.
        MikaDialog(onDismissRequest = { changingKey = false },
            title = { ModelsTitleText(ModelsCopy.CHANGE_KEY) },
            text = {
                KeyboardDismissArea {
                    // secure = true hides the typed key.
                    MikaTextField(value = key, onValueChange = { key = it },
                    modifier = Modifier.fillMaxWidth(),
                    secure = true, testTag = "change-key-field")
                }
            },
            confirmButton = { TextButton(onClick = {
                changingKey = false
                if (key.isNotBlank()) actions.changeKey(key)
            }) { ModelsTitleText(ModelsCopy.SAVE) } },
            dismissButton = { TextButton(
                onClick = { changingKey = false }) { ModelsTitleText(ModelsCopy.CANCEL) } })
    }
    // Delete confirmation, listing the roles that currently use this provider.
    if (confirmDelete) {
        // Only the confirm button calls remove, after closing the dialog.
        MikaDialog(onDismissRequest = { confirmDelete = false },
            title = { Text(ModelsCopy.deleteTitle(ModelsCopy.providerName(p))) },
            text = { Text(ModelsCopy.deleteBody(ui.rolesOf(p))) },
            confirmButton = { TextButton(onClick = { confirmDelete = false; actions.remove() },
                modifier = Modifier.testTag("confirm-delete")) {
                // The destructive action is shown in the bad colour.
                Text(ModelsCopy.DELETE, color = c.bad) } },
            dismissButton = { TextButton(
                onClick = { confirmDelete = false }) { ModelsTitleText(ModelsCopy.CANCEL) } })
    }
}

// 各サービスのモデル一覧画面（フィルタ付き）
@Composable
fun AllModelsContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    // Full model list for one provider, with a filter that survives configuration changes.
    var filter by rememberSaveable { mutableStateOf("") }
    // The model whose "Use as" sheet is open, or null when none is.
    var using by remember { mutableStateOf<ModelOption?>(null) }
    // Theme colours for the listing failure note.
    val c = MikaTheme.colors
    // Drives the refresh button's enabled state and the status note.
    val listState = ui.listing[p.id]
    // Same ordering as the detail page's model list.
    val options = ui.sortedOptions(p)
    val q = filter.trim()
    // Same trimmed, case-insensitive substring filter as the role picker; the total in the footer
    // still counts all options.
    val shown = options.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }

    // The page builds its own column instead of using Page, because Page's verticalScroll cannot
    // hold a LazyColumn, whose height would be unbounded inside it.
    PageBackground {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            // The title is built from the provider name, and refresh sits in the bar's right slot.
            TopBar(
                ModelsCopy.allModelsTitle(ModelsCopy.providerName(p)),
                MikaIcons.back, onBack, stringResource(R.string.back),
                right = {
                    IconButton(
                        onClick = { actions.refresh() },
                        enabled = listState != ListState.Running,
                    ) {
                        // The refresh icon's accessibility label comes from a string resource.
                        Icon(MikaIcons.refresh, stringResource(R.string.refresh))
                    }
                },
            )
            // Here the search field is always shown, unlike the picker's threshold.
            Box(Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp)) {
                // The field updates filter, which recomputes shown on the next recomposition.
                SearchField(
                    filter, { filter = it }, ModelsCopy.FILTER_HINT,
                    Modifier.testTag("all-models-filter"),
                )
            }
            // At most one status note: listing in progress or listing failed.
            when (listState) {
                // The listing note sits above the list, outside the scrolling area.
                ListState.Running -> FooterNote(ModelsCopy.LISTING)
                is ListState.Failed -> FooterNote(ModelSetupCopy.failed(listState.message), color = c.bad)
                else -> Unit
            }
            // The list takes the height left below the bar, field and note, and scrolls alone.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 24.dp),
            ) {
                // Items are keyed by model ID, so IDs must be unique within shown; LazyColumn
                // rejects duplicate keys.
                itemsIndexed(shown, key = { _, o -> o.id }) { i, o ->
                    val isDeprecated = o.id in DeprecatedModels.forProvider(p.id)
                    // Tapping any row opens the "Use as" sheet for that model.
                    SelectableRow(
                        title = o.id,
                        // 非推奨 / 分析済みノート を行キャプションで伝える
                        caption = when {
                            // Deprecation wins over an existing model note when both apply.
                            isDeprecated -> ModelSetupCopy.SUB_DEPRECATED
                            // Models with a stored note get their own caption.
                            ModelNotes.ids.contains(o.id) -> ModelSetupCopy.SUB_HAS_NOTE
                            else -> null
                        },
                        onClick = { using = o },
                        shape = rowShape(i, shown.size),
                    )
                }
                // With a query the footer reads like "3 of 40" via filterCount; without one it
                // gives the total count.
                item {
                    // The footer is the last lazy item, so it scrolls after the final row.
                    FooterNote(
                        if (q.isNotEmpty()) ModelsCopy.filterCount(shown.size, options.size)
                        else ModelsCopy.modelCount(options.size),
                    )
                }
            }
        }
    }

    // モデル（⋯）→ 使う選択
    val chosen = using
    // The delegated var is copied to a local so it can be smart-cast to non-null and captured by
    // the lambdas below.
    if (chosen != null) {
        // Same "Use as" sheet as on the detail page, bound to the chosen model's ID.
        UseAsSheet(
            ui = ui,
            p = p,
            model = chosen.id,
            onUse = { role -> actions.use(role, chosen.id) },
            onVision = { actions.setVision(chosen.id, it) },
            onDismiss = { using = null },
        )
    }
}

/**
 * Rounds only the outer corners of a stacked run of n rows: with n = 3, row 0 gets top corners,
 * row 1 none and row 2 bottom corners; with n = 1, row 0 gets all four.
 */
internal fun rowShape(i: Int, n: Int): RoundedCornerShape {
    // The card radius keeps the stacked rows matching GroupCard corners.
    val r = MikaRadius.card
    return RoundedCornerShape(
        topStart = if (i == 0) r else 0.dp,
        topEnd = if (i == 0) r else 0.dp,
        bottomStart = if (i == n - 1) r else 0.dp,
        bottomEnd = if (i == n - 1) r else 0.dp,
    )
}

// Draws one selectable model entry with its divider, id, tags, role pills and chevron.
@Composable
internal fun ModelRow(
  o: ModelOption,
  roles: List<ModelRole>,
  first: Boolean,
  onClick: () -> Unit,
) {
  // Model row content: the ID with its tags, one pill per role using the model, then the chevron.
  Column {
    // The divider is inset 16 dp to line up with the text rather than the card edge.
    if (!first) Hairline(start = 16.dp)
    // Each row is tagged "model-" plus its ID for UI tests.
    Row(
      modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag("model-${o.id}")
        .padding(horizontal = 16.dp, vertical = 11.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The weighted column lets a long ID ellipsize before the pills and chevron.
      Column(Modifier.weight(1f)) {
        // The ID is shown in the shared model-ID style on a single line.
        Text(
          o.id, style = ModelIdStyle, color = MikaTheme.colors.ink,
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The second flag is left at its default; only the third is turned off here.
        Box(Modifier.padding(top = 4.dp)) { Tags(o, accent = false) }
      }
      // One accent pill per role that uses this model, in the order given.
      roles.forEach { role ->
        StatusPill(ModelsCopy.roleName(role), PillTone.Accent)
      }
      // The chevron marks the row as opening the sheet.
      RowChevron()
    }
  }
}

/**
 * Bottom sheet that assigns [model] of provider [p] to a role: the model id, the provider
 * line, one radio row per role, the sees-images row when the model is among the provider's
 * options, and a cancel row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UseAsSheet(
    ui: ModelSetupUi,
    p: Provider,
    model: String,
    onUse: (ModelRole) -> Unit,
    onVision: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Theme colours for the sheet container and its text.
    val c = MikaTheme.colors
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Any outside tap or swipe-down goes to onDismiss, the same path as the cancel row.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = c.surface,
    ) {
        // The column keeps clear of the navigation bar and carries the "use-as" test tag.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .testTag("use-as"),
        ) {
            // The model ID may take two lines here before ellipsizing.
            Text(
                model,
                modifier = Modifier.padding(horizontal = 16.dp),
                style = ModelIdStyle,
                color = c.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle names the provider the model belongs to.
            Text(
                ModelsCopy.useAsSubtitle(ModelsCopy.providerName(p)),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 6.dp),
                style = MikaType.caption,
                color = c.ink3,
            )
            // One radio row per ModelRole, in enum order. A role already using this model is
            // selected and labelled "in use", others show what the role does.
            ModelRole.entries.forEachIndexed { i, role ->
                val on = ui.picked(role, p.id, model)
                // Tapping calls onUse before closing the sheet, including for the role that is
                // already selected.
                RadioRow(
                    title = ModelsCopy.roleName(role),
                    subtitle = if (on) ModelsCopy.IN_USE else ModelsCopy.roleWhat(role),
                    selected = on,
                    first = i == 0,
                    onClick = { onUse(role); onDismiss() },
                )
            }
            // The model's "sees images" capability, shown when the model is among the
            // provider's options.
            val mo = ui.options(p).firstOrNull { it.id == model }
            // The switch row needs the option's capabilities; a model not among the provider's
            // options gets no switch.
            if (mo != null) {
                // Whether this model is currently assigned the Vision role for this provider.
                val forVision = ModelRole.Vision in ui.rolesOf(p.id, model)
                // The switch position combines the listed vision capability, the user's override
                // and the Vision assignment through ModelOptions.seesImages.
                val sees = ModelOptions.seesImages(mo.capabilities.vision, mo.visionByUser, forVision)
                // Flipping the switch passes its new value to onVision; the sheet stays open.
                ListRow(
                    null,
                    title = ModelsCopy.SEES_IMAGES,
                    subtitle = ModelsCopy.seesNote(mo, forVision),
                    trailing = { Switch(checked = sees, onCheckedChange = onVision) },
                )
            }
            // Cancel — dismiss without choosing.
            ListRow(
                null,
                title = ModelSetupCopy.CANCEL,
                titleColor = c.ink2,
                onClick = onDismiss,
            )
        }
    }
}

/**
 * Connection section for ChatGPT accounts: status, optional email, manage-usage and sign-in/out
 * rows, then notes for the plan, an unconfirmed revoke and a sign-in failure.
 */
@Composable
private fun ChatGptConnection(ui: ModelSetupUi, state: ListState, actions: ProviderDetailActions) {
    val c = MikaTheme.colors
    // Account details may be absent before any sign-in.
    val account = ui.chatGptAccount
    // Signed in requires both an account object and its signedIn flag.
    val signedIn = account != null && account.signedIn
    GroupCard {
        // The status row is always first, so it has no divider above it.
        ListRow(
            null,
            ModelsCopy.STATUS,
            first = true,
        ) { Text(chatGptStatusLabel(signedIn, state)) }
        // The email row appears only for a non-null, non-empty email.
        account?.email?.takeIf { it.isNotEmpty() }?.let { email ->
            ListRow(null, ModelsCopy.CHATGPT_ACCOUNT) { Text(email) }
        }
        // Manage usage is offered whether or not the account is signed in.
        ListRow(
            null,
            ModelsCopy.CHATGPT_MANAGE_USAGE,
            titleColor = c.accent,
            onClick = actions.manageUsage,
        ) { Text("›") }
        // A signed-in account offers sign-out; otherwise the sign-in row is offered.
        if (signedIn) {
            ListRow(
                null,
                ModelsCopy.CHATGPT_SIGN_OUT,
                titleColor = c.bad,
                onClick = actions.signOut,
            )
        } else {
            // While sign-in runs the row reads "waiting" but stays tappable.
            val running = ui.chatGptSignIn == ListState.Running
            ListRow(
                null,
                if (running) ModelsCopy.CHATGPT_WAITING else ModelsCopy.CHATGPT_CONTINUE,
                titleColor = c.accent,
                onClick = actions.signIn,
            )
        }
    }
    // The footer text switches between the plan note and the signed-out note.
    FooterNote(
        if (signedIn) ModelsCopy.CHATGPT_PLAN_NOTE else ModelsCopy.CHATGPT_SIGNED_OUT_NOTE,
    )
    // The sign-out could not confirm the revoke, so the account may still be linked.
    if (ui.chatGptRevokeUnconfirmed) {
        // Warning colour, since the link may still exist after sign-out.
        FooterNote(ModelsCopy.CHATGPT_REVOKE_UNCONFIRMED, color = c.warn)
    }
    (ui.chatGptSignIn as? ListState.Failed)?.let { FooterNote(it.message, color = c.bad) }
}

// ── Account-sign-in connection (xAI / OpenRouter) ───────────────────────────

/**
 * The connection section for the account sign-in providers (xAI and OpenRouter):
 * account and status rows, then the management and sign-in/out actions.
 */
@Composable
private fun AccountConnection(
    ui: ModelSetupUi,
    p: Provider,
    state: ListState,
    actions: ProviderDetailActions,
) {
    // Theme colours for the action rows and notes.
    val c = MikaTheme.colors
    // Any provider that is not xAI is handled as OpenRouter here.
    val kind = if (p.kind == ProviderConfig.Kind.Xai) SignInKind.Xai else SignInKind.OpenRouter
    // Each kind reads its own account slot from the ui state.
    val account = if (kind == SignInKind.Xai) ui.xaiAccount else ui.openRouterAccount
    // Signed in requires both an account object and its signedIn flag.
    val signedIn = account != null && account.signedIn
    // Only the waiting flag and the failure text of the sign-in state are used here.
    val (_, waiting, failure) = ui.signInState(kind)
    // First card: account label and status.
    GroupCard {
        // The account row appears only for a non-empty label, and then leads the card.
        account?.label?.takeIf { it.isNotEmpty() }?.let { label ->
            ListRow(
                null,
                ModelsCopy.CHATGPT_ACCOUNT,
                first = true,
            ) { Text(label) }
        }
        // The status row leads the card when no label row precedes it, the same condition as the
        // label row in reverse.
        ListRow(
            null,
            ModelsCopy.STATUS,
            first = account?.label.isNullOrEmpty(),
        ) {
            // The status text depends on the listing state first, then on sign-in.
            Text(
                when {
                    // A loading listing reads as "checking", an unauthorized one asks for sign-in,
                    // and only after that does the signed-in flag decide.
                    state == ListState.Loading -> ModelsCopy.CHATGPT_CHECKING
                    state == ListState.Unauthorized -> ModelsCopy.LIST_NEED_SIGN_IN
                    signedIn -> ModelsCopy.ACCOUNT_SIGNED_IN
                    else -> ModelsCopy.ACCOUNT_NOT_SIGNED_IN
                }
            )
        }
    }

    // Second card: actions.
    GroupCard {
        // Is this provider already the Main model?
        val mainP = ui.configFor(ModelRole.Main)?.providerId == p.id
        // Provider has no options to offer → can't be set as main.
        val noMainStep = ui.options(p).isEmpty()
        // Set-as-main appears only when signed in, not already the Main provider, and the provider
        // has options to pick from.
        if (signedIn && !mainP && !noMainStep) {
            ListRow(
                null,
                ModelsCopy.SET_MAIN,
                detail = ModelsCopy.SET_MAIN_NOTE,
                first = true,
                onClick = actions.useAsMain,
            ) { Text("›") }
        }
        // The manage row leads the card whenever the set-main row is hidden.
        ListRow(
            null,
            ModelsCopy.accountManage(kind),
            first = !signedIn || mainP || noMainStep,
            titleColor = c.accent,
            onClick = actions.manageUsage,
        ) { Text("›") }
        // A signed-in account offers sign-out with a note; otherwise the sign-in row is offered.
        if (signedIn) {
            ListRow(
                null,
                ModelsCopy.CHATGPT_SIGN_OUT,
                detail = ModelsCopy.SIGN_OUT_NOTE,
                titleColor = c.bad,
                onClick = actions.signOut,
            )
        } else {
            // The row reads "running" while sign-in waits, but stays tappable.
            val running = waiting
            ListRow(
                null,
                if (running) ModelsCopy.SIGN_IN_RUNNING else ModelsCopy.signInStart(kind),
                titleColor = c.accent,
                onClick = actions.signIn,
            )
        }
    }
    // The account note depends on both provider kind and sign-in state.
    FooterNote(ModelsCopy.accountNote(kind, signedIn))
    // Signed-in xAI accounts get a standing warning about 403 responses.
    if (signedIn && kind == SignInKind.Xai) {
        // Shown in warning colour with its own test tag.
        FooterNote(
            ModelsCopy.XAI_403_NOTE,
            Modifier.testTag("account-403-note"),
            c.warn,
        )
    }
    // A sign-in failure message, when present, comes last in bad colour.
    failure?.let { FooterNote(it, color = c.bad) }
}

/** The ChatGPT account's status: checking while a listing runs, else signed in or out. */
private fun chatGptStatusLabel(signedIn: Boolean, state: ListState): String = when {
    // A running listing shows "checking" even for a signed-in account, because this branch is
    // tested first.
    state == ListState.Running -> ModelsCopy.CHATGPT_CHECKING
    signedIn -> ModelsCopy.CHATGPT_SIGNED_IN
    else -> ModelsCopy.CHATGPT_SIGNED_OUT
}
