/*
 * Renders the memory settings UI from the view model's `ui` state and sends every user action back
 * as a `MemoryViewModel` call. The composables themselves hold only transient flags: which
 * subpage, sheet, dialog or review is open. `MemoryDataScreen` keeps a saveable page value and
 * swaps between the memory editor and the web sites or routes subpages. `MemoryScreen` first
 * checks for an open skill, app-knowledge or memory draft; if one is found, it shows a full-page
 * review and returns before the normal layout. Otherwise it draws the segmented lists, switches
 * and saved-data links. Tapping a row opens an action sheet that can lead to `EditDialog`, which
 * also serves the add flow with a kind picker that maps through `KIND_GROUPS`.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaInput
import com.pelberio.mika.ui.components.MikaNoticeDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Test tag for each segment button, in the same order as `Segment.entries`.
private val SEGMENT_TAGS = Segment.entries.map { "segment-${it.name}" }

/** Memory kinds with their group labels, in display order. */
private val KIND_GROUPS: List<Pair<MemoryKind, String>>
    get() = listOf(
        MemoryKind.fact to tr(R.string.memory_about_you),
        MemoryKind.preference to tr(R.string.memory_preferences),
        MemoryKind.procedure to tr(R.string.memory_procedures),
    )

/** Labels for the kind picker, in the same order as [KIND_GROUPS]. */
internal val KIND_NAMES: List<String>
    get() = listOf(
        tr(R.string.memory_fact),
        tr(R.string.memory_preferences),
        tr(R.string.memory_procedures),
    )

/**
 * The memory data entry page: the memory editor, plus the saved web sites
 * and routes subpages it links to. Back on a subpage returns to the editor.
 */
@Composable
fun MemoryDataScreen(
    vm: MemoryViewModel,
    webSites: WebSitesState,
    routes: Int?,
    onClearRoutes: () -> Unit,
    onBack: () -> Unit,
) {
    // `rememberSaveable` keeps the chosen subpage across activity recreation, so a rotated device
    // stays on web sites or routes instead of jumping back to the editor.
    var page by rememberSaveable { mutableStateOf(MemoryDataPage.Home) }
    val toHome = { page = MemoryDataPage.Home }
    // A back handler is registered only on a subpage, where back returns to Home. On Home,
    // `MemoryScreen` registers its own handler with `onBack`, so back leaves the whole screen.
    if (page != MemoryDataPage.Home) BackHandler(onBack = toHome)
    when (page) {
        // `webSitesCount` is always non-null from here, so the saved-data group inside
        // `MemoryScreen` always appears on this path.
        MemoryDataPage.Home -> MemoryScreen(
            vm = vm, onBack = onBack,
            webSitesCount = webSites.sites.size,
            onOpenWebSites = { page = MemoryDataPage.WebSites },
            routes = routes, onOpenRoutes = { page = MemoryDataPage.Routes },
        )
        MemoryDataPage.WebSites -> WebSitesScreen(state = webSites, onBack = toHome)
        MemoryDataPage.Routes -> RoutesScreen(
            count = routes, onClear = onClearRoutes, onBack = toHome,
        )
    }
}

/**
 * The memory editor page, with three segments (memories, skills, pending), search, switches and
 * optional saved-data links. When a draft is opened for review, the review page replaces
 * everything else until it is closed.
 */
@Composable
fun MemoryScreen(
    vm: MemoryViewModel,
    onBack: () -> Unit,
    /** Saved-data counts; when both this and [routes] are null the saved-data
     *  group is hidden. */
    webSitesCount: Int? = null,
    onOpenWebSites: () -> Unit = {},
    routes: Int? = null,
    onOpenRoutes: () -> Unit = {},
    title: String? = null,
    intro: (@Composable () -> Unit)? = null,
) {
    // Registered before the review early returns, so this handler is in the composition in every
    // mode, including while a review page is showing.
    BackHandler(onBack = onBack)
    val ui by vm.ui.collectAsState()
    // `editing`, `acting` and `adding` use plain `remember`, so an open sheet or dialog is dropped
    // on recreation. `searching` and the review ids use `rememberSaveable` and survive it.
    var editing by remember { mutableStateOf<Row?>(null) }
    var acting by remember { mutableStateOf<Row?>(null) }
    var adding by remember { mutableStateOf(false) }
    var searching by rememberSaveable { mutableStateOf(false) }
    // Ids of the skill draft, app-knowledge draft and memory draft open for review.
    var reviewingSkill by rememberSaveable { mutableStateOf<String?>(null) }
    // Each review id is looked up in the current lists on every composition. If the draft is no
    // longer present, the lookup fails and the normal page shows, while the id itself stays set.
    var reviewingApp by rememberSaveable { mutableStateOf<String?>(null) }
    var reviewingMemory by rememberSaveable { mutableStateOf<String?>(null) }

    // Review mode: an open draft takes over the whole page.
    ui.skills.drafts.firstOrNull { it.id == reviewingSkill }?.let { skill ->
        PendingSkillReview(vm, skill, ui.message) { reviewingSkill = null }
        // Returning here skips the rest of the page, including the action sheet, edit dialogs and
        // clear confirmation. Skill review wins over app review, which wins over memory review.
        return
    }
    ui.skills.appKnowledge.firstOrNull {
        // Only entries still in the `Draft` stage match, so an approved or rejected app-knowledge
        // entry stops being reviewable even if `reviewingApp` still holds its id.
        it.id == reviewingApp && it.stage == AppKnowledgeStage.Draft
    }?.let { draft ->
        PendingReviewPage(
            title = draft.name, markdown = draft.markdown,
            onBack = { reviewingApp = null },
            onAccept = { vm.approveAppDraft(draft.id); reviewingApp = null },
            onReject = { vm.rejectAppDraft(draft.id); reviewingApp = null },
        )
        // Accept and reject both call the view model and then clear `reviewingApp`, which brings
        // back the normal page on the next composition.
        return
    }
    // A pending memory: its title plus the full content as the preview.
    ui.pending.firstOrNull { it.id == reviewingMemory }?.let { draft ->
        PendingReviewPage(
            title = pendingTitle(draft.content), markdown = draft.content,
            onBack = { reviewingMemory = null },
            onAccept = { vm.approve(draft.id); reviewingMemory = null },
            onReject = { vm.reject(draft.id); reviewingMemory = null },
            acceptTitle = stringResource(R.string.ok_yes),
        )
        // The memory review uses `ok_yes` as its accept label; the app-knowledge review above does
        // not pass one.
        return
    }

    // The skills segment has no search, so both the bar button and the search field are hidden
    // there.
    val searchable = ui.segment != Segment.Skills
    SubPage(
        title = title ?: stringResource(R.string.settings_memory_data), onBack = onBack,
        actions = if (searchable) {
            {
                // Toggling search off also clears the query with `search("")`. Without this, the
                // field would stay visible, because the condition below also shows it whenever the
                // query is non-empty.
                BarIconButton(
                    icon = MikaIcons.search,
                    label = stringResource(R.string.search),
                    onClick = {
                        searching = !searching
                        if (!searching) vm.search("")
                    },
                )
            }
        } else null,
    ) {
        intro?.invoke()

        // Any non-null `brokenNotice` shows the same fixed notice text; the value itself is not
        // displayed.
        if (ui.brokenNotice != null) {
            GroupCard { BrokenNoticeText() }
        }

        // The pending count is shown inside the pending segment's label.
        val pendingTab = if (ui.pendingCount > 0) {
            // For example, a `pendingCount` of 3 gives the `memory_pending_n` label formatted with
            // 3; a count of 0 uses the plain label.
            stringResource(R.string.memory_pending_n, ui.pendingCount)
        } else stringResource(R.string.memory_pending)
        // The options list must match `Segment.entries` in order, because `selected`, `onSelect`
        // and `SEGMENT_TAGS` all work by position in that enum.
        SegmentedControl(
            options = listOf(
                stringResource(R.string.memory_memory),
                stringResource(R.string.memory_skills),
                pendingTab,
            ),
            selected = Segment.entries.indexOf(ui.segment),
            onSelect = { vm.select(Segment.entries[it]) },
            tags = SEGMENT_TAGS,
        )
        // The field also stays visible while a query is active, even with `searching` off, so an
        // active filter can always be seen and edited.
        if (searchable && (searching || ui.query.isNotEmpty())) {
            SearchField(
                value = ui.query, onValueChange = vm::search,
                placeholder = stringResource(R.string.search),
                modifier = Modifier.testTag("memory-search"),
            )
        }

        when (ui.segment) {
            // -- Memories --------------------------------------------------
            Segment.Memories -> {
                // With no rows, a blank query gives the "empty" note and any other query gives
                // "not found". The add row below is still shown either way.
                if (ui.rows.isEmpty()) {
                    GroupLabel("")
                    EmptyNote(
                        stringResource(
                            if (ui.query.isBlank()) R.string.memory_empty
                            else R.string.not_found,
                        ),
                    )
                }
                // Rows are grouped by kind in `KIND_GROUPS` order. A kind with no rows gets no
                // label or card, and each group's first row gets `first = true`.
                for ((kind, label) in KIND_GROUPS) {
                    val rows = ui.rows.filter { it.kind == kind }
                    if (rows.isEmpty()) continue
                    GroupLabel(label)
                    GroupCard {
                        // Tapping a row only records it in `acting`, which opens the action sheet
                        // further down.
                        rows.forEachIndexed { i, r -> MemoryRow(r, first = i == 0) { acting = r } }
                    }
                }
                // The unlabeled group keeps the add row visually separate from the kind groups.
                GroupLabel("")
                GroupCard { memoryAddRow { adding = true } }
            }

            // -- Skills ----------------------------------------------------
            Segment.Skills -> SkillsSection(vm, ui.skills, pending = false)

            // -- Pending ---------------------------------------------------
            Segment.Pending -> {
                // The empty note depends on `pendingCount`, while the memory list depends on
                // `ui.pending`, so the two are checked separately.
                if (ui.pendingCount == 0) {
                    GroupLabel("")
                    EmptyNote(stringResource(R.string.memory_nothing_pending))
                }
                if (ui.pending.isNotEmpty()) {
                    // Tapping a pending memory opens its full-page review above.
                    GroupLabel(stringResource(R.string.memory_pending_title))
                    GroupCard {
                        memoryPendingRows(ui) { reviewingMemory = it.id }
                    }
                }
                // The callbacks only set review ids. The early returns at the top of this function
                // then pick the draft up on the next composition.
                SkillsSection(vm, ui.skills, pending = true,
                    onReviewSkill = { reviewingSkill = it },
                    onReviewApp = { reviewingApp = it })
            }
        }

        // -- Switches --------------------------------------------------
        GroupLabel(stringResource(R.string.memory_switches))
        // The switch rows get both the view model and the current `ui` state.
        GroupCard { memorySwitchRows(vm, ui) }

        // The saved-data group appears when either count is non-null; both are null when the
        // caller uses the defaults.
        if (webSitesCount != null || routes != null) {
            GroupLabel(stringResource(R.string.settings_saved_data))
            GroupCard {
                savedDataRows(
                    webSitesCount = webSitesCount, routes = routes,
                    onOpenWebSites = onOpenWebSites, onOpenRoutes = onOpenRoutes,
                )
            }
        }

        GroupCard {
            // Both switches read their values by calling view-model functions rather than fields
            // of `ui`, and write back through its setters.
            SwitchRow(
                title = stringResource(R.string.mem_auto_summary),
                subtitle = stringResource(R.string.settings_mem_auto_summary_sub),
                on = vm.summarizeEnabled(),
                onChange = vm::setSummarizeEnabled,
            )
            SwitchRow(
                title = stringResource(R.string.mem_auto_extract),
                subtitle = stringResource(R.string.settings_mem_auto_extract_sub),
                on = vm.autoExtractEnabled(),
                onChange = vm::setAutoExtractEnabled,
            )
        }
    }

    // `acting` is cleared only by `onDismiss`; the actions themselves just set `editing` or call
    // the view model with the row id.
    acting?.let { row ->
        ActionSheet(
            title = row.content,
            actions = listOf(
                SheetAction(stringResource(R.string.edit_it)) { editing = row },
                SheetAction(stringResource(if (row.pinned) R.string.unpin else R.string.pin)) {
                    // The sheet passes the opposite of the row's current pinned flag, so the same
                    // action both pins and unpins.
                    vm.setPinned(row.id, !row.pinned)
                },
                SheetAction(stringResource(R.string.confirm_delete), destructive = true) {
                    vm.delete(row.id)
                },
            ),
            onDismiss = { acting = null },
        )
    }
    // The third save argument, the kind, is ignored here, so editing never changes a row's kind.
    editing?.let { row ->
        EditDialog(
            title = stringResource(R.string.edit_it),
            content = row.content, keywords = row.keywords,
            onDismiss = { editing = null },
        ) { content, keywords, _ ->
            vm.edit(row.id, content, keywords)
            editing = null
        }
    }
    // The add dialog; unlike editing, it lets the user pick the kind.
    if (adding) {
        // The add dialog starts empty and shows the kind picker. The chosen index maps to a
        // `MemoryKind` through `KIND_GROUPS`.
        EditDialog(
            title = stringResource(R.string.memory_add),
            content = "", keywords = emptyList(), onDismiss = { adding = false },
            withKind = true,
        ) { content, keywords, kind ->
            vm.add(kind, content, keywords)
            adding = false
        }
    }
    // The notice closes through `dismissMessage`, so the message lives in view-model state, not
    // local state.
    ui.message?.let { MikaNoticeDialog(message = it, onDismiss = vm::dismissMessage) }
    // Clearing takes two steps. Stage 1 shows the first question and any higher stage shows the
    // final wording. Confirm calls `confirmClear` at each stage, and the view model decides what
    // follows.
    if (ui.clearStage > 0) {
        MikaDialog(
            onDismissRequest = vm::cancelClear,
            title = { Text(if (ui.clearStage == 1) stringResource(R.string.memory_clear_q) else stringResource(R.string.memory_clear_sure)) },
            text = {
                Text(
                    if (ui.clearStage == 1) stringResource(R.string.memory_clear_body)
                    else stringResource(R.string.memory_clear_final),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = vm::confirmClear,
                    modifier = Modifier.testTag("confirm-clear"),
                ) {
                    // The confirm label uses the theme's `bad` color at both stages.
                    Text(
                        if (ui.clearStage == 1) stringResource(R.string.memory_clear_go)
                        else stringResource(R.string.memory_clear_go_final),
                        color = MikaTheme.colors.bad,
                    )
                }
            },
            dismissButton = { TextButton(onClick = vm::cancelClear) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** One on/off row. */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    on: Boolean,
    first: Boolean = false,
    onChange: (Boolean) -> Unit,
) {
    // A row with a trailing switch and no leading element; it never has a click handler, so only
    // the switch responds.
    ListRow(
        null, title = title, subtitle = subtitle, first = first,
        trailing = { MikaSwitch(on, onChange) },
    )
}

/** One memory row. Content first; the source line underneath, prefixed when
 *  pinned, plus the replaced text when there is one. */
@Composable
private fun MemoryRow(r: Row, first: Boolean, onClick: () -> Unit) {
    // The prefix is joined directly onto the source with no separator; unpinned rows use an empty
    // prefix.
    val pinned = if (r.pinned) stringResource(R.string.memory_pinned_prefix) else ""
    // The text this row replaced, when there is one.
    val was = r.replaces?.let { stringResource(R.string.memory_was, it) }
    // `listOfNotNull` drops the "was" line when nothing was replaced. For example, a pinned row
    // replacing older text gets two lines: prefix plus source, then the "was" text.
    val sub = listOfNotNull(pinned + r.source, was).joinToString("\n")
    // The test tag is on a wrapping `Box`, so tests find each memory row by the tag `memory-row`.
    Box(Modifier.testTag("memory-row")) {
        ListRow(
            null, title = r.content, subtitle = sub, first = first, onClick = onClick,
        )
    }
}

/** Inline text link. */
@Composable
fun Link(text: String, onClick: () -> Unit) {
    // The text uses the accent color and hint style, and the padding enlarges the clickable area
    // around the text.
    val c = MikaTheme.colors
    androidx.compose.material3.Text(
        text = text,
        color = c.accent,
        style = MikaType.hint,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** Create/edit dialog: content, then space-separated keywords. */
@Composable
private fun EditDialog(
    title: String, content: String, keywords: List<String>,
    onDismiss: () -> Unit,
    /** Add mode: a kind picker (fact/preference/procedure). Edit mode keeps
     *  the row's kind untouched, so no picker. */
    withKind: Boolean = false,
    onSave: (String, List<String>, MemoryKind) -> Unit,
) {
    // `kind` indexes both `KIND_NAMES` and `KIND_GROUPS` and defaults to 0, the fact kind. In edit
    // mode there is no picker, so it stays 0 and the caller ignores it.
    var kind by remember { mutableIntStateOf(0) }
    // The initial values are captured once, with no keys. Because the dialog leaves the
    // composition when it closes, each opening starts from the values passed in.
    var c by remember { mutableStateOf(content) }
    // Keywords are edited as one space-joined string and split again on save.
    var k by remember { mutableStateOf(keywords.joinToString(" ")) }
    MikaDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            KeyboardDismissArea {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (withKind) {
                        SegmentedControl(
                            options = KIND_NAMES,
                            selected = kind,
                            onSelect = { kind = it },
                        )
                    }
                    // Content is multiline, 4 to 10 lines, and is saved exactly as typed, with no
                    // trimming or empty check.
                    MikaInput(
                        value = c, onValueChange = { c = it },
                        hint = stringResource(R.string.memory_edit_hint),
                        singleLine = false, minLines = 4, maxLines = 10, keepOpen = true,
                    )
                    // On save, the keyword text is split on runs of whitespace and blank pieces
                    // are dropped. For example, "  a  b " splits into "", "a", "b", "" and is
                    // saved as ["a", "b"].
                    MikaInput(
                        value = k, onValueChange = { k = it },
                        hint = stringResource(R.string.memory_keywords_hint),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(c, k.split(Regex("\\s+")).filter(String::isNotBlank), KIND_GROUPS[kind].first)
                },
                modifier = Modifier.testTag("memory-save"),
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** The pending title: the first non-blank line, trimmed, at most 80 characters. */
fun pendingTitle(content: String): String =
    content.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(80).orEmpty()
