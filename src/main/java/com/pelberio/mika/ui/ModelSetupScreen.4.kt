package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.SelectChip
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** The add-provider form — preset chips, base URL / key / name / model inputs, and test-to-save. */
@Composable
private fun AddProviderForm(ui: ModelSetupUi, actions: ModelSetupActions) {
    val c = MikaTheme.colors
    val f = ui.form
    // Local to this composition, so the key goes back to masked whenever the form leaves the
    // screen.
    var showKey by remember { mutableStateOf(false) }
    // Drives the confirmation dialog. Both dialog buttons and dismissal clear it, so the dialog
    // never stays open after a choice.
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
    // Account sign-in is offered above the API key inputs as a separate route.
    AccountSignInGroup(ui, onSignIn = actions.openSignIn, onWebLogin = actions.openProvider)
    GroupLabel(ModelsCopy.KEY_GROUP)

    // ── 快捷填入 chips ──
    FlowRow(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ProviderPresets.all.forEach { p ->
            val chipLabel = if (p == ProviderPresets.custom) stringResource(R.string.preset_custom) else p.label
            SelectChip(
                label = chipLabel,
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
                    addProviderPresetChips(f, actions)
                }
            }
        }
        // The Base URL can be typed only when the form allows it; otherwise it comes from the
        // preset.
        if (f.urlEditable) {
            InputRow(
                label = ModelSetupCopy.BASE_URL,
                value = f.baseUrl,
                onChange = actions.setBaseUrl,
                placeholder = "https://…",
                topBorder = !f.isCustom,
                keyboard = KeyboardType.Uri,
                modifier = Modifier.testTag("setup-base-url"),
            )
        }
        if (f.isCustom) {
            // The name field appears only for a custom provider; presets supply their own name.
            InputRow(
                label = ModelSetupCopy.NAME,
                value = f.name,
                onChange = actions.setName,
                placeholder = if (f.urlProblem == null) f.defaultName else ModelSetupCopy.NAME_HINT,
                modifier = Modifier.testTag("setup-name"),
            )
        }
        InputRow(
            label = "API Key",
            value = f.apiKey,
            onChange = actions.setApiKey,
            placeholder = if (f.keyRequired) ModelSetupCopy.KEY_HINT else ModelSetupCopy.KEY_OPTIONAL,
            topBorder = !f.urlEditable,
            keyboard = KeyboardType.Password,
            secret = !showKey,
            modifier = Modifier.testTag("setup-api-key"),
            trailing = { keyVisibilityIcon(c, showKey) },
        )
        // The model field is shown only when showModel is set.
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
        // Keyed on f so the lambda reads the current manual value; keyed only on actions, it would
        // keep the first f and set the same value on every tap.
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
    // Uses the same noList check as the toggle, so the note never shows without a way to turn
    // manual entry off.
    if (f.manual && !f.noList) {
        FooterNote(ModelSetupCopy.MANUAL_NOTE, Modifier.testTag("setup-manual-note"))
    }
    // An invalid Base URL blocks the test — say what's wrong instead of a silent disabled button.
    if (f.urlEditable && f.baseUrl.isNotBlank() && f.urlProblem != null) {
        // The condition above has already checked that urlProblem is not null.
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
    // Extra note for self-hosted endpoints, shown in addition to any other notes.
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
    // The label changes while the test is running. Whether it can be pressed depends only on
    // canTest.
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
    if (confirmUntested) {
        MikaDialog(
            onDismissRequest = { confirmUntested = false },
            title = { Text(ModelSetupCopy.SAVE_UNTESTED) },
            body = { Text(ModelSetupCopy.saveUntestedBody) },
            confirm = { TextButton(onClick = { confirmUntested = false; actions.saveUntested() }) { Text(ModelSetupCopy.SAVE_UNTESTED) } },
            dismiss = { TextButton(onClick = { confirmUntested = false }) { Text(ModelSetupCopy.CANCEL) } },
        )
    }
    FooterNote(ModelSetupCopy.TEST_NOTE, Modifier.padding(top = 6.dp))
}
