package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.theme.MikaTheme

fun fixedChoices(role: ModelRole): List<RoleChoice> {
    if (role == ModelRole.Main) {
        return emptyList()
    }
    val sameAsMain = listOf(RoleChoice.SameAsMain, RoleChoice.Off)
    // Vision gets both Same as main and Off; the other roles get only Same as main.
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
    val c = MikaTheme.colors
    var filter by rememberSaveable { mutableStateOf("") }
    val groups = ui.providers.map { it to ui.options(it) }
    val total = groups.sumOf { it.second.size }
    // Trimmed, so a filter of only spaces counts as empty.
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
        if (fixed.isNotEmpty()) {
            GroupCard {
                fixedRows(fixed, ui, role, actions)
            }
        }

        // The filter field only shows once there are more than 8 models.
        if (total > 8) {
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

        var shown = false
        groups.forEach { (p, options) ->
            val match = options.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }
            // A provider whose model list came back empty.
            val models = p.models
            // A null list doesn't count here; only a list that came back and holds nothing does.
            val nothingToOffer = models != null && models.isEmpty()
            // With a filter set, providers with no match are skipped; with no filter every
            // provider shows, even one with no options.
            if (q.isNotEmpty() && match.isEmpty()) return@forEach
            shown = true
            val probe = ui.listing[p.id]
            GroupLabel(ModelsCopy.providerName(p))
            GroupCard {
                modelRows(match, p, ui, actions, role)
            }
            // The manual pick status goes before the listing status.
            val manual = ui.manualPick[p.id]
            // Only the first true branch shows, so a manual failure hides any listing status, and
            // the listing status shows only when no manual note does.
            when {
                manual is ListState.Failed ->
                    FooterNote(manual.message, Modifier.testTag("manual-model-failed"), color = c.bad)
                // When the provider's list came back empty, a running manual pick shows no note
                // and the listing status shows instead.
                !nothingToOffer && manual == ListState.Running ->
                    FooterNote(ModelSetupCopy.TESTING, Modifier.testTag("pick-probe-running"))
                probe == ListState.Running ->
                    FooterNote(ModelsCopy.LISTING)
                probe is ListState.Failed ->
                    FooterNote(ModelSetupCopy.failed(probe.message), color = c.bad)
                // Counts matches beyond 80, e.g. 95 matches note 15 more.
                match.size > 80 ->
                    FooterNote(ModelsCopy.more(match.size - 80))
            }
        }
        if (q.isNotEmpty() && !shown) FooterNote(ModelsCopy.NO_MATCH)
        if (ui.providers.isEmpty()) FooterNote(ModelsCopy.ROLE_EMPTY)

        GroupCard(modifier = Modifier.padding(top = 8.dp)) {
            pickerNoteCard(c, actions)
        }
        FooterNote(ModelsCopy.PICKER_NOTE)
    }
}
