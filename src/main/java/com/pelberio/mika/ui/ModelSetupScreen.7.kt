package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelContextSettings
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Same condition as the early returns in ModelContextControl, so callers can decide about layout
 * before composing it.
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
    if (ui.roles[role] !is RoleChoice.Model) return
    val cfg = ui.configFor(role) ?: return
    val provider = ui.providerOf(cfg)
    val saved = provider?.contextSettings?.get(cfg.model) ?: ModelContextSettings()
    // Keyed by cfg.id, so a different config for this role starts with the dialog closed.
    var open by rememberSaveable(cfg.id) { mutableStateOf(false) }
    ModelOptionButton(
        label = stringResource(R.string.model_context_title),
        testTag = "context-${role.name.lowercase()}",
        modifier = modifier,
        onClick = { open = true },
    )
    // Field state below is only composed while the dialog is open, so closing it drops unsaved
    // edits and reopening reseeds from the saved settings.
    if (!open) return

    // Blank text stands for "no override", so a null saved value shows as an empty field.
    var window by rememberSaveable(cfg.id) { mutableStateOf(saved.windowTokens?.toString().orEmpty()) }
    var trigger by rememberSaveable(cfg.id) { mutableStateOf(saved.triggerTokens?.toString().orEmpty()) }
    // Not saveable, so a save-failure message does not survive recreation; any edit also clears
    // it.
    var saveFailed by remember { mutableStateOf(false) }

    // Blank, non-numeric, zero, negative and out-of-Int text all give null, e.g. " 8000 " gives
    // 8000 and "0" gives null.
    fun positiveInt(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it > 0 }

    val edited = ModelContextSettings(
        windowTokens = positiveInt(window),
        triggerTokens = positiveInt(trigger),
    )
    val model = cfg.capabilities.contextTokens
    val effective = edited.limits(model)
    // A blank field is valid and falls back to the default; only non-blank text that fails to
    // parse is an error.
    val windowError = window.isNotBlank() && edited.windowTokens == null
    // A valid trigger is still rejected when the effective limits would change it.
    val triggerError = trigger.isNotBlank() && (
        edited.triggerTokens == null || (!windowError && edited.triggerTokens != effective.trigger)
        )
    val numberKeyboard = KeyboardOptions(keyboardType = KeyboardType.Number)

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
                                // The window error comes first because the trigger cannot be
                                // checked against limits derived from an invalid window.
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
                // Shown whenever the window is valid and the trigger is blank or parses, even if
                // the limits would change the trigger.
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
                // Only clears the fields to defaults; nothing is stored until Save.
                TextButton(
                    onClick = {
                        window = ""
                        trigger = ""
                        saveFailed = false
                    },
                ) { Text(stringResource(R.string.model_context_reset)) }
                if (saveFailed) {
                    Text(
                        stringResource(R.string.model_context_save_failed),
                        color = MikaTheme.colors.bad,
                    )
                }
            }
        },
        confirm = {
            TextButton(
                onClick = {
                    if (onSave(cfg.id, edited)) {
                        // A rejected save keeps the dialog open with the edits intact.
                        open = false
                    } else {
                        saveFailed = true
                    }
                },
                enabled = !windowError && !triggerError,
                modifier = Modifier.testTag("context-save"),
            ) { Text(stringResource(R.string.save)) }
        },
        dismiss = {
            TextButton(onClick = { open = false }) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}
