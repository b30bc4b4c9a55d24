/*
 * Renders the skills part of the memory screen in one of two modes chosen by `pending`. In pending
 * mode it shows a review queue of skill drafts and app-knowledge drafts, which are handed out
 * through the review callbacks. Otherwise it shows installed skills, an import entry and the app
 * knowledge that has left the draft stage. Three local states drive the view: which item is
 * expanded, which skill's action sheet is open and whether the import dialog is showing. Every
 * change goes through `MemoryViewModel` calls, and the lists are read back from `SkillsUi`, so the
 * screen updates only when that state is refreshed.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaBadge
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** Skills and app knowledge: pending drafts, or installed items with import. */
@Composable
fun SkillsSection(
  vm: MemoryViewModel,
  ui: SkillsUi,
  pending: Boolean,
  onReviewSkill: (String) -> Unit = {},
  onReviewApp: (String) -> Unit = {},
) {
  // A single id is shared by skill rows and app-knowledge rows, so expanding one item collapses
  // whichever was open before.
  var viewing by remember { mutableStateOf<String?>(null) }
  // A non-null value opens the action sheet below; clicking or long-clicking a skill row sets it,
  // and only the sheet's `onDismiss` clears it.
  var acting by remember { mutableStateOf<SkillRow?>(null) }
  var importing by remember { mutableStateOf(false) }
  // The context is read here during composition because the share action's `onClick` lambda runs
  // outside composition and cannot read `LocalContext.current` itself.
  val context = LocalContext.current

  // Pending mode hides installed skills and import entirely; if both draft lists are empty, the
  // section draws nothing apart from any open sheet or dialog.
  if (pending) {
    // Skill proposals and app-knowledge drafts are listed together for review.
    if (ui.drafts.isNotEmpty()) {
      GroupLabel(stringResource(R.string.skills_drafts))
      GroupCard {
        // `first` is true only for the row at index 0 of each card.
        ui.drafts.forEachIndexed { i, d ->
          ListRow(null, title = d.display, first = i == 0, onClick = { onReviewSkill(d.id) }) {
            MikaBadge(
              stringResource(R.string.library_needs_review),
              com.pelberio.mika.ui.components.BadgeTone.Warn,
            )
          }
        }
      }
    }
    // Only `Draft` rows appear here; every other stage is listed in the installed branch instead.
    val drafts = ui.appKnowledge.filter { it.stage == AppKnowledgeStage.Draft }
    if (drafts.isNotEmpty()) {
      GroupLabel(stringResource(R.string.skills_app_drafts))
      GroupCard {
        drafts.forEachIndexed { i, row ->
          ListRow(null, title = row.name, first = i == 0, onClick = { onReviewApp(row.id) }) {
            MikaBadge(
              stringResource(R.string.library_needs_review),
              com.pelberio.mika.ui.components.BadgeTone.Warn,
            )
          }
        }
      }
    }
  } else {
    GroupLabel(stringResource(R.string.skills_mine))
    GroupCard {
      // The empty note sits inside the same card, and the loop below simply runs zero times.
      if (ui.installed.isEmpty()) {
        EmptyNote(stringResource(R.string.skills_empty))
      }
      ui.installed.forEachIndexed { i, s ->
        Column(Modifier.testTag("skill-row")) {
          // The detail line joins only the non-null parts with " · ". Suspended takes precedence
          // over trial, so a skill that is both shows only the suspended label. For example, a
          // user-created trial skill with recent ["a", "b"] yields "<user created> · <trial> ·
          // <recent: a · b>". With no flags and no recent items the detail is an empty string.
          ListRow(
            null,
            title = s.display,
            subtitle = s.description.takeIf { it.isNotBlank() },
            first = i == 0,
            onClick = { acting = s },
            onLongClick = { acting = s },
            detail = listOfNotNull(
              if (s.userCreated) stringResource(R.string.skills_user_created) else null,
              if (s.imported) stringResource(R.string.skills_imported) else null,
              if (s.suspended) stringResource(R.string.skills_suspended)
              else if (s.trial) stringResource(R.string.skills_trial) else null,
              s.recent.takeIf { it.isNotEmpty() }
                ?.let { stringResource(R.string.skills_recent, it.joinToString(" · ")) },
            ).joinToString(" · "),
          )
          // Expansion is toggled from the action sheet's view option, not by tapping the row,
          // since the row click opens the sheet.
          SkillBody(s, expanded = viewing == s.id)
        }
      }
    }

    // Tapping the import row only sets `importing`; the dialog further down does the work.
    GroupLabel(stringResource(R.string.skills_get))
    GroupCard {
      ListRow(
        null,
        title = stringResource(R.string.skills_import),
        subtitle = stringResource(R.string.skills_import_sub),
        first = true,
        onClick = { importing = true },
      ) {
        Text(
          "↓",
          style = MikaType.caption,
          color = MikaTheme.colors.ink3,
        )
      }
    }

    // App knowledge that is no longer a draft: trial, verified, archived or replaced.
    val inUse = ui.appKnowledge.filter { it.stage != AppKnowledgeStage.Draft }
    // `inUse` excludes only drafts, so replaced rows still appear here with their own label.
    GroupLabel(stringResource(R.string.skills_app_knowledge))
    GroupCard {
      if (inUse.isEmpty()) {
        EmptyNote(stringResource(R.string.skills_app_empty))
      }
      // Tapping the expanded row again sets `viewing` back to null; tapping any other row moves
      // the expansion there.
      inUse.forEachIndexed { i, row ->
        AppKnowledgeItem(
          vm = vm,
          row = row,
          first = i == 0,
          expanded = viewing == row.id,
          onToggle = { viewing = if (viewing == row.id) null else row.id },
        )
      }
    }
  }

  // Actions are built with `listOfNotNull` so that restore appears only when `canRestore` is set.
  // View keys on `s.id`, while restore and delete pass `s.name` to the view model.
  acting?.let { s ->
    ActionSheet(
      title = s.display,
      actions = listOfNotNull(
        SheetAction(
          text = stringResource(
            if (viewing == s.id) R.string.skills_hide_full
            else R.string.skills_view_full,
          ),
          onClick = { viewing = if (viewing == s.id) null else s.id },
        ),
        SheetAction(
          text = stringResource(R.string.skills_share),
          onClick = {
            // Share the skill in its importable form.
            val send = android.content.Intent(android.content.Intent.ACTION_SEND)
              .setType("text/plain")
              .putExtra(android.content.Intent.EXTRA_SUBJECT, s.display)
              .putExtra(
                android.content.Intent.EXTRA_TEXT,
                com.pelberio.mika.core.skills.SkillImport.shareable(s.markdown),
              )
            context.startActivity(android.content.Intent.createChooser(send, null))
          },
        ),
        if (s.canRestore) {
          // Restore is offered only when the row reports a previous version via `canRestore`.
          SheetAction(
            text = stringResource(R.string.skills_restore_prev),
            onClick = { vm.restorePreviousSkill(s.name) },
          )
        } else null,
        SheetAction(
          text = stringResource(R.string.confirm_delete),
          destructive = true,
          onClick = { vm.deleteSkill(s.name) },
        ),
      ),
      onDismiss = { acting = null },
    )
  }

  // `text` and `problem` are remembered inside this branch, so closing the dialog drops them and
  // the next import starts with an empty field.
  if (importing) {
    val text = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    // Confirm is disabled while the text is blank. `importSkill` returns an error message or null:
    // null closes the dialog, while a message keeps it open and shows the message under the field.
    MikaDialog(
      onDismissRequest = { importing = false },
      title = { Text(stringResource(R.string.skills_import_title)) },
      confirmButton = {
        TextButton(
          onClick = {
            problem.value = vm.importSkill(text.value)
            if (problem.value == null) importing = false
          },
          enabled = text.value.isNotBlank(),
        ) { Text(stringResource(R.string.skills_import_go)) }
      },
      dismissButton = {
        TextButton(onClick = { importing = false }) { Text(stringResource(R.string.confirm_cancel)) }
      },
      text = {
        KeyboardDismissArea {
          Column {
          // Any edit clears `problem`, so an old error does not stay on screen against new text.
          OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it; problem.value = null },
            label = { Text(stringResource(R.string.skills_import_paste)) },
            minLines = 5,
            maxLines = 12,
            modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth(),
          )
          problem.value?.let {
            Text(
              it,
              color = MaterialTheme.colorScheme.error,
              style = MaterialTheme.typography.bodySmall,
            )
          }
          Text(
            stringResource(R.string.skills_import_sub),
            style = MaterialTheme.typography.bodySmall,
          )
          }
        }
      },
    )
  }
}

// Full text of a skill row, shown in place when expanded.
@Composable
private fun SkillBody(r: SkillRow, expanded: Boolean) {
  // Skills have no separate action buttons, so their body is just the shared changes-and-text
  // block.
  ChangesAndText(r.changedLines, r.markdown, expanded)
}

/**
 * Renders one non-draft app-knowledge row with its stage label, its expandable text and the
 * buttons that fit its stage.
 */
@Composable
private fun AppKnowledgeItem(
  vm: MemoryViewModel,
  row: AppKnowledgeRow,
  first: Boolean,
  expanded: Boolean,
  onToggle: () -> Unit,
) {
  // `replaced` overrides the stage label. A draft is labelled as a revision or an addition
  // according to `row.revision`.
  val stage = if (row.replaced) {
    tr(R.string.skills_app_replaced)
  } else when (row.stage) {
    AppKnowledgeStage.Draft -> tr(
      if (row.revision) R.string.skills_app_revision
      else R.string.skills_app_addition,
    )
    AppKnowledgeStage.Trial -> stringResource(R.string.skills_trial)
    AppKnowledgeStage.Verified -> tr(R.string.skills_verified)
    AppKnowledgeStage.Archived -> tr(R.string.skills_archived)
  }
  Column {
    val title = row.name
    // Both click and long click toggle expansion through the same callback the view button uses.
    ListRow(null, title = title, subtitle = stage, first = first, onClick = onToggle, onLongClick = onToggle)
    ChangesAndText(
      changed = row.changedLines,
      markdown = row.markdown,
      expanded = expanded,
    )
    RowActions {
      MikaButton(
        text = stringResource(if (expanded) R.string.skills_hide_full else R.string.skills_view_full),
        onClick = onToggle,
        kind = ButtonKind.Tonal,
        size = ButtonSize.Small,
      )
      // Drafts can be accepted for trial.
      if (row.stage == AppKnowledgeStage.Draft) {
        // Accepting calls `approveAppDraft`, which moves the draft into trial according to the
        // comment above.
        MikaButton(
          text = stringResource(R.string.skills_accept_try),
          onClick = { vm.approveAppDraft(row.id) },
          size = ButtonSize.Small,
        )
      }
      // Archive is offered unless the row is verified or already replaced.
      if (row.stage != AppKnowledgeStage.Verified && !row.replaced) {
        // Archiving calls `rejectAppDraft` with the row id. It appears for draft, trial and
        // archived rows that are not replaced.
        MikaButton(
          text = stringResource(R.string.skills_archive),
          onClick = { vm.rejectAppDraft(row.id) },
          kind = ButtonKind.Tonal,
          size = ButtonSize.Small,
        )
      }
    }
  }
}

// When expanded: changed lines ("+" lines green, others red) above the full markdown.
@Composable
private fun ChangesAndText(changed: List<String>, markdown: String, expanded: Boolean) {
  val c = MikaTheme.colors
  // When collapsed, the function returns before emitting anything, so it adds no padding or space
  // to the row.
  if (!expanded) return
  Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
    if (changed.isNotEmpty()) {
      Text(stringResource(R.string.skills_changed_lines), color = c.ink3, style = MikaType.hint)
      // Only lines starting with "+" use the ok colour; every other line, such as "- step" or an
      // unprefixed context line, uses the bad colour.
      changed.forEach { line ->
        Text(
          line,
          color = if (line.startsWith("+")) c.ok else c.bad,
          style = MikaType.hint,
        )
      }
    }
    if (expanded) {
      Text(
        markdown,
        modifier = Modifier.padding(top = 6.dp),
        color = c.ink2,
        style = MikaType.hint,
      )
    }
  }
}
