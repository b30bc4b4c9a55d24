/*
 * Shows a review screen for a pending draft: rows to accept, optionally edit, or reject it, and a
 * markdown preview that starts at three lines. PendingSkillReview ties that page to a
 * MemoryViewModel for one SkillRow draft. It leaves through onBack after a reject, or after an
 * accept or a save only when approveSkill returns true. Any message passed in appears in a notice
 * dialog that the view model dismisses.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaNoticeDialog
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.components.GroupCard

/**
 * Reusable review layout; acceptTitle defaults to a string resource, and the edit row exists only
 * when onEdit is given.
 */
@Composable
fun PendingReviewPage(
    title: String,
    markdown: String,
    onBack: () -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    acceptTitle: String = stringResource(R.string.skills_accept_try),
    onEdit: (() -> Unit)? = null
) {
    // Routes the system back gesture to the same onBack as the page's top bar.
    BackHandler(onBack = onBack)
    // Keyed on title and markdown, so a different document starts collapsed again; once tapped,
    // the preview stays expanded for that content.
    var expanded by remember(title, markdown) { mutableStateOf(false) }
    SubPage(title = title, onBack = onBack) {
        GroupCard {
            HintRow(stringResource(R.string.skills_review_hint), R.drawable.ic_skill_apps)
            HorizontalDivider()
            ActionRow(stringResource(R.string.skills_accept), acceptTitle, R.drawable.ic_check, onAccept)
            // The divider sits inside this block so a missing edit row leaves no doubled divider.
            onEdit?.let {
                HorizontalDivider()
                ActionRow(
                    stringResource(R.string.memory_edit),
                    stringResource(R.string.skills_edit_pending_desc),
                    R.drawable.ic_edit,
                    it
                )
            }
            HorizontalDivider()
            ActionRow(stringResource(R.string.skills_reject), stringResource(R.string.skills_reject_desc), R.drawable.ic_close, onReject)
        }
        GroupCard {
            // Collapsed, only the first three lines show; a ten-line document displays lines one
            // to three until the text is tapped.
            Box(Modifier.fillMaxWidth().testTag(TestTags.PendingSkillPreview)) {
                // Collapsed preview until tapped
                MarkdownText(
                    if (expanded) markdown else markdown.lineSequence().take(3).joinToString("\n"),
                    MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                    Modifier.fillMaxWidth().padding(16.dp).clickable { expanded = true }.testTag(TestTags.PendingSkillPreviewMarkdown),
                )
            }
        }
    }
}

/**
 * Accept closes the page only if approval succeeds, while reject always closes after calling
 * rejectSkill.
 */
@Composable
fun PendingSkillReview(vm: MemoryViewModel, draft: SkillRow, message: String?, onBack: () -> Unit) {
    // Reset per draft id, so switching drafts closes any open editor.
    var editing by remember(draft.id) { mutableStateOf(false) }
    PendingReviewPage(
        title = draft.display,
        markdown = draft.markdown,
        onBack = onBack,
        onAccept = remember(vm, draft, onBack) { { if (vm.approveSkill(draft.id)) onBack() } },
        onReject = remember(vm, draft, onBack) { { vm.rejectSkill(draft.id); onBack() } },
        onEdit = { editing = true }
    )
    if (editing) {
        // Remembered only while the dialog is shown, so cancelling discards edits and reopening
        // starts again from draft.markdown.
        var text by remember(draft.id) { mutableStateOf(draft.markdown) }
        MikaDialog(
            onDismissRequest = { editing = false },
            title = { Text(stringResource(R.string.skills_edit_review)) },
            text = {
                KeyboardDismissArea {
                    MarkdownEditField(text, { text = it }, stringResource(R.string.skills_raw_document))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { if (vm.approveSkill(draft.id, text)) { editing = false; onBack() } },
                    enabled = text.isNotBlank()
                ) { Text(stringResource(R.string.skills_save_approve)) }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text(stringResource(R.string.action_cancel)) } }
        )
    }
    // The remembered method reference keeps the dismiss callback stable across recompositions for
    // the same view model.
    if (message != null) MikaNoticeDialog(message, remember(vm) { vm::dismissMessage })
}
