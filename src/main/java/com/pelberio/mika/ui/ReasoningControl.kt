/*
 * Shows, for one model role, a button that opens a dialog where the user picks a reasoning effort,
 * and reports the choice through a callback. ReasoningControl looks up the role's config and the
 * matching provider model, asks ReasoningOptions for the allowed levels, and shows nothing, an
 * inherit note, or the button and dialog. hasReasoningAction repeats the same checks so a caller
 * can tell ahead of time whether the button would appear. reasoningLabel turns effort strings into
 * text for both the button and the chips.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ReasoningOptions
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.SelectChip
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** Button that opens a dialog for choosing the reasoning effort of the model configured for [role]. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ReasoningControl(
    ui: ModelSetupUi,
    role: ModelRole,
    modifier: Modifier = Modifier,
    onSelect: (String?) -> Unit,
) {
    // Nothing is drawn when the role has no config or ReasoningOptions returns null.
    val cfg = ui.configFor(role) ?: return
    val provider = ui.providerOf(cfg)
    // The listed model is null when the provider is unknown or does not list cfg.model, and it is
    // passed to ReasoningOptions.of as it is.
    val listed = provider?.models?.firstOrNull { it.id == cfg.model }
    val options = ReasoningOptions.of(cfg, listed) ?: return
    val selected = ui.roles.reasoningEffort(role)
    // A saved effort keeps the control visible even with no levels, so the user can still reset it
    // to the default.
    if (options.levels.isEmpty() && selected == null) return
    // This check comes after the option checks, so the inherit note appears only when reasoning
    // would otherwise be offered for this role.
    if (ui.roles.get(role) == RoleChoice.SameAsMain) {
        FooterNote(stringResource(R.string.model_reasoning_inherit), modifier)
        return
    }

    // Keying on provider, role and model resets the dialog to closed whenever any of them changes.
    var open by remember(cfg.providerId, role, cfg.model) { mutableStateOf(false) }
    ModelOptionButton(
        stringResource(R.string.model_reasoning_title, reasoningLabel(selected)),
        "reasoning-${role.name.lowercase()}",
        modifier,
    ) { open = true }
    if (open) {
        MikaDialog(
            onDismissRequest = { open = false },
            title = { Text(stringResource(R.string.model_reasoning_title, ModelsCopy.roleName(role))) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(stringResource(R.string.model_reasoning_note))
                    if (!options.fromProvider) Text(stringResource(R.string.model_reasoning_unknown))
                    // A saved effort outside the offered levels gets a warning, and no chip below
                    // is shown as selected for it.
                    if (selected != null && selected !in options.levels) {
                        Text(stringResource(R.string.model_reasoning_unavailable))
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        (listOf<String?>(null) + options.levels).forEach { effort ->
                            SelectChip(
                                reasoningLabel(effort),
                                selected == effort,
                                {
                                    // Each selection goes straight to the caller and closes the
                                    // dialog, with no separate confirm step.
                                    onSelect(effort)
                                    open = false
                                },
                                Modifier.testTag("reasoning-option-${effort ?: "default"}"),
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * Draws a fixed-height, centred, clickable row tagged for tests, with one line of text followed by
 * a chevron.
 */
@Composable
fun ModelOptionButton(
    text: String,
    tag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = Row(
    modifier
        .height(44.dp)
        .clickable(onClick = onClick)
        .testTag(tag)
        .padding(horizontal = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Center,
) {
    // weight(1f) gives the text the width the chevron leaves, so long labels are cut with an
    // ellipsis and never push the chevron out.
    Text(
        text,
        Modifier.weight(1f),
        color = MikaTheme.colors.ink2,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MikaType.hint,
    )
    RowChevron()
}

/**
 * Uses ReasoningControl's visibility rules, but checks SameAsMain first and returns false for it,
 * because that case shows only a note.
 */
fun hasReasoningAction(ui: ModelSetupUi, role: ModelRole): Boolean {
    if (ui.roles.get(role) == RoleChoice.SameAsMain) return false
    val cfg = ui.configFor(role) ?: return false
    val listed = ui.providerOf(cfg)?.models?.firstOrNull { it.id == cfg.model }
    val options = ReasoningOptions.of(cfg, listed) ?: return false
    return options.levels.isNotEmpty() || ui.roles.reasoningEffort(role) != null
}

/** Localized label for a reasoning effort; unknown efforts are shown as-is. */
@Composable
private fun reasoningLabel(effort: String?): String = when (effort) {
    // A null effort is the provider default; strings not listed here are shown unchanged.
    null -> stringResource(R.string.model_reasoning_default)
    "none" -> stringResource(R.string.model_reasoning_none)
    "minimal" -> stringResource(R.string.model_reasoning_minimal)
    "low" -> stringResource(R.string.model_reasoning_low)
    "medium" -> stringResource(R.string.model_reasoning_medium)
    "high" -> stringResource(R.string.model_reasoning_high)
    "xhigh" -> stringResource(R.string.model_reasoning_xhigh)
    "max" -> stringResource(R.string.model_reasoning_max)
    else -> effort
}
