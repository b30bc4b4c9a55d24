/*
 * Builds the settings screen for linking a WeChat account by QR login, plus a compact status pill
 * and the headline text for each connection state. WechatSettingsScreen collects connection state
 * from WechatRuntime's state flow and reads the bound flag from its store. It then runs two
 * coroutine flows on a composition-scoped scope: a QR login that calls startLogin and then
 * awaitLogin, and an unbind that must first be confirmed in a dialog. A generation counter and a
 * single Job make sure a cancelled or replaced login attempt cannot write UI state. The headline
 * card shows login progress first and falls back to wechatStateCopy for the runtime's connection
 * state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.DescriptionRow
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaCard
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.SelectionRow
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.wechat.WechatConnectionState
import com.pelberio.mika.wechat.WechatRuntime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Maps a connection state to a short label and pill tone. Failed is matched by type, so every
 * Failed instance maps alike whatever it carries. NeedsBinding splits on bound: an account still
 * in the store gives the rebind label with Warn tone, while no account gives the disconnected
 * label with Neutral tone.
 */
@Composable
fun WechatEntryStatus(state: WechatConnectionState, bound: Boolean) {
    val (text, tone) = when (state) {
        WechatConnectionState.Connected -> R.string.wechat_status_connected to PillTone.Ok
        WechatConnectionState.Connecting -> R.string.wechat_status_connecting to PillTone.Accent
        WechatConnectionState.Off -> R.string.wechat_status_paused to PillTone.Neutral
        is WechatConnectionState.Failed -> R.string.wechat_status_failed to PillTone.Warn
        WechatConnectionState.NeedsBinding ->
            if (bound) R.string.wechat_status_rebind to PillTone.Warn
            else R.string.wechat_status_disconnected to PillTone.Neutral
    }
    StatusPill(text = stringResource(text), tone = tone)
}

/**
 * Screen state lives in remembered MutableState. bound reflects whether the store holds an
 * account, loginQr is non-null only while a QR is shown, and loginBusy is true only before the QR
 * arrives. actionBusy and actionError belong to the unbind and connection actions.
 */
@Composable
fun WechatSettingsScreen(
    runtime: WechatRuntime,
    onBack: () -> Unit
) {
    val connectionState = runtime.state.collectAsState()
    val wechatState by connectionState
    val scope = rememberCoroutineScope()
    var bound by remember { mutableStateOf(runtime.store.account() != null) }
    var loginQr by remember { mutableStateOf<String?>(null) }
    var loginBusy by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }
    var loginGeneration by remember { mutableIntStateOf(0) }
    var loginJob by remember { mutableStateOf<Job?>(null) }
    // Kept as a State holder rather than only delegated, because the holder itself is passed to
    // WechatGroupCardContent below.
    val actionBusyState = remember { mutableStateOf(false) }
    var actionBusy by actionBusyState
    val actionErrorState = remember { mutableStateOf<String?>(null) }
    var actionError by actionErrorState
    var confirmUnbind by remember { mutableStateOf(false) }
    val loginFailedText = stringResource(R.string.wechat_login_failed)
    val qrExpiredText = stringResource(R.string.wechat_qr_expired)
    val actionFailedText = stringResource(R.string.wechat_action_failed)

    // Re-reads the store whenever the connection state changes and on first composition. This lets
    // bound follow account changes made outside this screen.
    LaunchedEffect(wechatState) {
        bound = runtime.store.account() != null
    }

    // Cancels an in-flight login job when the screen leaves composition, so no suspended
    // awaitLogin is left running for a screen that is gone.
    DisposableEffect(Unit) {
        onDispose {
            loginJob?.cancel()
            loginJob = null
        }
    }

    // Bumps the generation before cancelling. The cancelled job's finally then sees a mismatch and
    // leaves loginJob and loginBusy alone, and this function resets them itself. Example: the
    // attempt runs as generation 1, cancel sets the counter to 2, and the old job's 1 == 2 checks
    // all fail.
    fun cancelLogin() {
        loginGeneration++
        loginJob?.cancel()
        loginJob = null
        loginQr = null
        loginBusy = false
        loginError = null
    }

    // Each attempt gets a generation number; only the latest attempt may update the UI.
    fun startLogin() {
        // Only one attempt may run at a time. A click while a job exists is ignored until finally
        // or cancelLogin clears loginJob.
        if (loginJob != null) return
        actionError = null
        loginError = null
        loginQr = null
        loginBusy = true
        val generation = ++loginGeneration
        loginJob = scope.launch {
            try {
                val start = runtime.startLogin()
                val qrcode = start.qrcode.orEmpty()
                val content = start.qrContent.orEmpty()
                // A blank qrcode or qrContent makes check throw IllegalStateException. The generic
                // catch below turns it into the login-failed message.
                check(qrcode.isNotBlank() && content.isNotBlank()) { "Incomplete QR login response" }
                // Encoded once up front; the result is discarded.
                encodeQr(content)
                // Publishing the QR clears loginBusy, which switches the headline from preparing
                // to waiting.
                if (loginGeneration == generation) {
                    loginQr = content
                    loginBusy = false
                }
                // awaitLogin is given the qrcode value, while the QR shown on screen uses
                // qrContent. A null account means the code was not confirmed, so it counts as
                // expired rather than as a failure.
                val account = runtime.awaitLogin(qrcode)
                if (loginGeneration == generation) {
                    loginQr = null
                    if (account == null) loginError = qrExpiredText else bound = true
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (loginGeneration == generation) {
                    loginQr = null
                    loginError = loginFailedText
                }
            } finally {
                // Only the current generation releases loginJob, so a superseded job cannot clear
                // the handle of a newer attempt.
                if (loginGeneration == generation) {
                    loginBusy = false
                    loginJob = null
                }
            }
        }
    }

    // Cancelling before navigating stops any pending login and resets its state.
    val onBackClick = remember(onBack) {
        {
            cancelLogin()
            onBack()
        }
    }
    // The login and rebind buttons both start the same QR login flow. Rebinding replaces the
    // stored account through a new scan.
    val onLoginClick = remember(scope, runtime, qrExpiredText, loginFailedText) { { startLogin() } }
    val onRebindClick = remember(scope, runtime, qrExpiredText, loginFailedText) { { startLogin() } }
    val onUnbindRequest = remember { { confirmUnbind = true } }
    // Closes the dialog and marks the action busy before launching. This disables the rebind and
    // unbind buttons until the coroutine's finally clears the flag, whether unbind succeeds or
    // fails.
    val onUnbindConfirm = remember(scope, runtime, actionFailedText) {
        {
            confirmUnbind = false
            actionBusy = true
            actionError = null
            scope.launch {
                try {
                    // bound becomes false only after unbind returns normally. On an exception the
                    // old binding stays shown along with the error text.
                    runtime.unbind()
                    bound = false
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    actionError = actionFailedText
                } finally {
                    actionBusy = false
                }
            }
        }
    }
    val onUnbindDismiss = remember { { confirmUnbind = false } }

    PageScaffold(
        title = stringResource(R.string.wechat_title),
        onBack = onBackClick
    ) {
        // Headline priority is a visible QR, then a preparing login, then the runtime state.
        // Example: just after a tap, loginBusy is true and loginQr is null, so "preparing" shows.
        // Once the QR arrives, loginQr is set and loginBusy is false, so "waiting" shows.
        val stateCopy = when {
            loginQr != null -> Triple(
                stringResource(R.string.wechat_status_waiting),
                stringResource(R.string.wechat_state_waiting_detail),
                TileTone.Accent
            )
            loginBusy -> Triple(
                stringResource(R.string.wechat_status_preparing),
                stringResource(R.string.wechat_state_preparing_detail),
                TileTone.Accent
            )
            else -> wechatStateCopy(wechatState, bound)
        }
        StateCard(
            icon = MikaIcons.chats,
            title = stateCopy.first,
            subtitle = stateCopy.second,
            tone = stateCopy.third,
            modifier = Modifier.testTag("wechat-status")
        )

        GroupLabel(stringResource(R.string.wechat_how))
        GroupCard {
            DescriptionRow(
                icon = MikaIcons.chats,
                tint = MikaTheme.colors.ok,
                caption = stringResource(R.string.wechat_how_1)
            )
            DescriptionRow(
                icon = MikaIcons.sparkle,
                tint = MikaTheme.colors.accent,
                caption = stringResource(R.string.wechat_how_2)
            )
            DescriptionRow(
                icon = MikaIcons.settings,
                tint = MikaTheme.colors.warn,
                caption = stringResource(R.string.wechat_how_3)
            )
        }

        // The bind button appears only while unbound and no QR is shown. Its label switches to
        // retry after a failed or expired attempt, and it is disabled while a login is preparing.
        if (!bound && loginQr == null) {
            MikaButton(
                text = stringResource(if (loginError == null) R.string.wechat_bind else R.string.wechat_bind_retry),
                onClick = onLoginClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = !loginBusy
            )
        }
        loginError?.let { message ->
            FooterNote(message, color = MikaTheme.colors.bad)
        }
        loginQr?.let { qr ->
            MikaCard(
                modifier = Modifier
                    .padding(bottom = 12.dp)
                    .testTag("wechat-login")
            ) {
                // The banner is not busy while the QR is shown. Its cancel action goes through
                // cancelLogin, so the whole attempt is abandoned and not just hidden.
                LoginBanner(
                    payload = qr,
                    busy = false,
                    message = stringResource(R.string.wechat_login_scan),
                    tone = BannerTone.Accent,
                    onCancel = { cancelLogin() }
                )
            }
        }

        // Connection controls are hidden while a QR is displayed, so a rebind scan replaces them
        // until it finishes or is cancelled.
        if (bound && loginQr == null) {
            GroupLabel(stringResource(R.string.wechat_connection))
            GroupCard {
                // Receives the same MutableState holders this screen uses, so it can read and set
                // the shared busy and error flags.
                WechatGroupCardContent(connectionState, actionBusyState, actionErrorState, scope, runtime, actionFailedText)
            }
            MikaButton(
                text = stringResource(R.string.wechat_rebind),
                kind = ButtonKind.Secondary,
                onClick = onRebindClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = !loginBusy && !actionBusy
            )
            // Unbind opens the confirmation dialog and is disabled while either a login or an
            // action is running.
            TextButton(
                onClick = onUnbindRequest,
                modifier = Modifier.fillMaxWidth(),
                enabled = !actionBusy && !loginBusy
            ) {
                Text(
                    stringResource(R.string.wechat_unbind),
                    style = MikaType.body,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
        actionError?.let { error ->
            FooterNote(error, color = MikaTheme.colors.bad)
        }

        GroupLabel(stringResource(R.string.wechat_capabilities))
        GroupCard {
            // These capability rows are informational: their selection marks are hidden and clicks
            // do nothing.
            SelectionRow(
                icon = MikaIcons.chats,
                tint = MikaTheme.colors.ok,
                label = stringResource(R.string.wechat_cap_text),
                helper = stringResource(R.string.wechat_cap_text_helper),
                selected = false,
                selectionVisible = false,
                onClick = {}
            )
            SelectionRow(
                icon = MikaIcons.image,
                tint = MikaTheme.colors.accent,
                label = stringResource(R.string.wechat_cap_image),
                helper = stringResource(R.string.wechat_cap_image_helper),
                selected = false,
                selectionVisible = false,
                onClick = {}
            )
            SelectionRow(
                icon = MikaIcons.info,
                tint = MikaTheme.colors.accent,
                label = stringResource(R.string.wechat_cap_empty),
                helper = stringResource(R.string.wechat_cap_empty_helper),
                selected = false,
                selectionVisible = false,
                onClick = {}
            )
        }
        FooterNote(stringResource(R.string.wechat_footer))
    }

    // The dialog is drawn outside the page scaffold and shows only while confirmUnbind is true.
    // Both dismiss paths just clear that flag.
    if (confirmUnbind) {
        MikaDialog(
            onDismissRequest = onUnbindDismiss,
            title = { Text(stringResource(R.string.wechat_unbind_title)) },
            text = { Text(stringResource(R.string.wechat_unbind_body)) },
            confirmButton = {
                TextButton(
                    onClick = { onUnbindConfirm() }
                ) { Text(stringResource(R.string.wechat_unbind_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = onUnbindDismiss
                ) { Text(stringResource(R.string.wechat_unbind_cancel)) }
            }
        )
    }
}

/**
 * Gives the headline title, detail line and tile tone for a connection state, following the same
 * branches as WechatEntryStatus. Here Failed uses the Bad tone, while the pill uses Warn.
 */
@Composable
private fun wechatStateCopy(
    state: WechatConnectionState,
    bound: Boolean
): Triple<String, String, TileTone> {
    return when (state) {
        WechatConnectionState.Connected -> Triple(
            stringResource(R.string.wechat_status_connected),
            stringResource(R.string.wechat_state_connected_detail),
            TileTone.Ok
        )
        WechatConnectionState.Connecting -> Triple(
            stringResource(R.string.wechat_status_connecting),
            stringResource(R.string.wechat_state_connecting_detail),
            TileTone.Accent
        )
        WechatConnectionState.Off -> Triple(
            stringResource(R.string.wechat_status_paused),
            stringResource(R.string.wechat_state_paused_detail),
            TileTone.Neutral
        )
        is WechatConnectionState.Failed -> Triple(
            stringResource(R.string.wechat_status_failed),
            stringResource(R.string.wechat_state_failed_detail),
            TileTone.Bad
        )
        // bound separates an account that needs re-scanning from one that was never linked,
        // matching the split in the status pill.
        WechatConnectionState.NeedsBinding -> {
            if (bound) {
                Triple(
                    stringResource(R.string.wechat_status_rebind),
                    stringResource(R.string.wechat_state_rebind_detail),
                    TileTone.Warn
                )
            } else {
                Triple(
                    stringResource(R.string.wechat_status_disconnected),
                    stringResource(R.string.wechat_state_disconnected_detail),
                    TileTone.Neutral
                )
            }
        }
    }
}
