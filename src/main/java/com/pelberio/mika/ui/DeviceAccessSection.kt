/*
 * Shows a device access settings section with an on/off switch, a row summing up the stored
 * credential, and an editor for setting a PIN or password. What the rows show comes from
 * settings.config, while remembered local states hold whether the editor is open, the chosen kind,
 * both typed entries, and the busy and failed flags. Every write to settings goes through change,
 * which runs the write off the main thread, turns controls off through busy, and sets failed when
 * the write throws. closeEditor empties the typed text and hides the editor, either after a save
 * succeeds or on cancel.
 */
package com.pelberio.mika.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.pelberio.mika.R
import com.pelberio.mika.core.device.CredentialKind
import com.pelberio.mika.core.device.DeviceCredential
import com.pelberio.mika.settings.DeviceAccessSettings
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DeviceAccessSection(settings: DeviceAccessSettings) {
    // Collected as Compose state, so the switch and the credential summary recompose whenever the
    // settings publish a new config.
    val config by settings.config.collectAsState()
    val scope = rememberCoroutineScope()
    // These are plain remember states, so they survive recomposition but not leaving the
    // composition; the typed secret lives only here until closeEditor empties it.
    val editing = remember { mutableStateOf(false) }
    val kind = remember { mutableStateOf(CredentialKind.Pin) }
    val value = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    // busy stays true while a change coroutine runs, and every control checks it, so no second
    // write can start. failed keeps the error footer shown until the next change begins.
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // This is null when no Activity is found in the context chain, and then the editor opens
    // without the secure flag.
    val window = context.activity()?.window
    // Block screenshots while the credential editor is open, unless the window was secure already.
    DisposableEffect(editing.value, window) {
        // If the window or its attributes are missing, this counts as already secure, so onDispose
        // never clears a flag whose state it could not read.
        val alreadySecure = window?.attributes?.let { attributes ->
            (attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        } ?: true
        // The value is captured because the effect restarts on every change of editing. When
        // editing goes from false to true, the new effect adds the flag. When it goes from true to
        // false, disposing that effect clears the flag, but only if it was not set before.
        val editingNow = editing.value
        if (editingNow && window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose {
            if (editingNow && !alreadySecure && window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    GroupLabel(stringResource(R.string.device_access_group))
    GroupCard {
        ListRow(
            icon = MikaIcons.desktop,
            title = stringResource(R.string.device_access_title),
            subtitle = stringResource(R.string.device_access_sub),
            trailing = {
                MikaSwitch(
                    checked = config.enabled,
                    onCheckedChange = { on -> change(scope, busy, failed, { settings.setEnabled(on) }) },
                    modifier = Modifier.testTag("device-access-enabled"),
                    enabled = !busy.value
                )
            }
        )
        ListRow(
            icon = MikaIcons.key,
            title = stringResource(R.string.device_access_credential),
            subtitle = stringResource(
                when {
                    // blocked is checked first, so its wording and the Bad tone take priority even
                    // when a credential kind is stored.
                    config.blocked -> R.string.device_access_blocked
                    config.kind == CredentialKind.Pin -> R.string.device_access_pin_saved
                    config.kind == CredentialKind.Password -> R.string.device_access_password_saved
                    else -> R.string.device_access_no_credential
                }
            ),
            tone = if (config.blocked) TileTone.Bad else TileTone.Neutral,
            onClick = {
                if (!busy.value) {
                    // The editor opens on the stored kind, or on Pin when there is none; the
                    // fields are already empty because closeEditor cleared them.
                    kind.value = config.kind ?: CredentialKind.Pin
                    editing.value = true
                }
            }
        )
        // Clear is offered only while a credential is stored and the editor is closed.
        if (config.kind != null && !editing.value) {
            RowActions {
                MikaButton(
                    text = stringResource(R.string.device_access_clear),
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    enabled = !busy.value,
                    onClick = { change(scope, busy, failed, { settings.clearCredential() }) }
                )
            }
        }
    }
    FooterNote(stringResource(R.string.device_access_foot))

    if (editing.value) {
        GroupCard {
            RadioRow(
                title = stringResource(R.string.device_access_pin),
                selected = kind.value == CredentialKind.Pin,
                first = true,
                enabled = !busy.value,
                onClick = { kind.value = CredentialKind.Pin; value.value = ""; repeat.value = "" }
            )
            RadioRow(
                title = stringResource(R.string.device_access_password),
                selected = kind.value == CredentialKind.Password,
                enabled = !busy.value,
                onClick = { kind.value = CredentialKind.Password; value.value = ""; repeat.value = "" }
            )
            InputRow(
                label = stringResource(R.string.device_access_value),
                value = value.value,
                onChange = { if (!busy.value) value.value = it.take(64) },
                placeholder = stringResource(R.string.device_access_value_hint),
                keyboard = if (kind.value == CredentialKind.Pin) KeyboardType.NumberPassword else KeyboardType.Password,
                modifier = Modifier.testTag("device-access-credential")
            )
            InputRow(
                label = stringResource(R.string.device_access_repeat),
                value = repeat.value,
                onChange = { if (!busy.value) repeat.value = it.take(64) },
                placeholder = stringResource(R.string.device_access_repeat_hint),
                keyboard = if (kind.value == CredentialKind.Pin) KeyboardType.NumberPassword else KeyboardType.Password,
                modifier = Modifier.testTag("device-access-repeat")
            )
            RowActions {
                // Save is enabled only when both entries match and DeviceCredential.valid accepts
                // the text for the selected kind. Kind and text are copied into locals at click
                // time. closeEditor is passed as done, so it runs only after setCredential returns
                // without throwing; on failure the editor stays open with the typed text.
                MikaButton(
                    text = stringResource(R.string.device_access_save),
                    size = ButtonSize.Small,
                    enabled = !busy.value && value.value == repeat.value &&
                        DeviceCredential.valid(kind.value, value.value.toCharArray()),
                    onClick = {
                        val selectedKind = kind.value
                        val secret = value.value
                        change(
                            scope,
                            busy,
                            failed,
                            { settings.setCredential(selectedKind, secret) }
                        ) { closeEditor(value, repeat, editing) }
                    }
                )
                // Cancel discards the typed text and closes the editor without writing anything to
                // settings.
                MikaButton(
                    text = stringResource(R.string.cancel),
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    enabled = !busy.value,
                    onClick = { closeEditor(value, repeat, editing) }
                )
            }
        }
        FooterNote(
            stringResource(
                if (kind.value == CredentialKind.Pin) R.string.device_access_pin_hint
                else R.string.device_access_password_hint
            )
        )
    }
    // This is shown for failures from any of the three actions: the switch, clear and save.
    if (failed.value) FooterNote(stringResource(R.string.device_access_save_failed))
}

/**
 * Runs one settings write at a time. It sets busy, clears failed, and launches the action in the
 * composition's scope; done is an optional step that runs only on success.
 */
private fun change(
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    failed: androidx.compose.runtime.MutableState<Boolean>,
    action: () -> Unit,
    done: () -> Unit = {}
) {
    // A call made while another write is running is dropped, with no queuing.
    if (busy.value) return
    busy.value = true
    failed.value = false
    scope.launch {
        // The action runs on the IO dispatcher and done runs after withContext returns.
        // Cancellation is rethrown so that leaving the screen is not reported as a failure, any
        // other Exception sets failed, and finally resets busy on every path.
        try {
            withContext(Dispatchers.IO) { action() }
            done()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed.value = true
        } finally {
            busy.value = false
        }
    }
}

/**
 * Empties both text states before hiding the editor, so the secret is not kept for the next time
 * the editor opens.
 */
internal fun closeEditor(
    value: androidx.compose.runtime.MutableState<String>,
    repeat: androidx.compose.runtime.MutableState<String>,
    editing: androidx.compose.runtime.MutableState<Boolean>
) {
    value.value = ""
    repeat.value = ""
    editing.value = false
}

/**
 * Follows baseContext through ContextWrapper layers until it reaches an Activity. It stops with
 * null on a wrapper whose base is itself, or on a non-wrapper Context; tailrec turns the recursion
 * into a loop.
 */
private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.takeIf { it != this }?.activity()
    else -> null
}
