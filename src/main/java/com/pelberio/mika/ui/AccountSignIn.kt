/*
 * Draws the model setup screen's account sign-in rows and the bottom sheet that runs each sign-in
 * flow. `signInState` reduces `ModelSetupUi` to one triple per `SignInKind`: the signed-in
 * provider id, whether that kind's flow is running, and its failure message. Both
 * `AccountSignInGroup` and `SignInSheetBody` read that triple. The sheet body shows either an
 * intro screen or, for a running xAI flow that has a user code, a device-code screen; their
 * buttons call back into `SignInSheetActions`. `copyAndReopen` is the only step that touches the
 * clipboard and the browser.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.size
import com.pelberio.mika.ui.theme.MikaIcons
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Account sign-in rows and the sign-in sheet.
 *
 * Only the **state → (signed-in provider id, running, failure)** mapping
 * differs per kind — ChatGPT's sign-in lives on [ModelSetupUi.chatGptSignIn],
 * the other two on the shared [AccountSignInUi] — so that alone is
 * [signInState]; the markup is written once, below.
 */

internal fun ModelSetupUi.signInState(kind: SignInKind): Triple<String?, Boolean, String?> =
    when (kind) {
        // The id is returned only when a ChatGpt-kind provider exists and `chatGptAccount` reports
        // signed in; a configured provider with a signed-out account yields null. The failure is
        // non-null only while `chatGptSignIn` is `Failed`.
        SignInKind.ChatGpt -> Triple(
            providers.firstOrNull { it.kind == ProviderConfig.Kind.ChatGpt }
                ?.takeIf { chatGptAccount?.signedIn == true }?.id,
            chatGptSignIn == ListState.Running,
            (chatGptSignIn as? ListState.Failed)?.message,
        )
        else -> {
            // Every kind other than ChatGpt and Xai reads `openRouterAccount`, and its provider is
            // matched by `signIn == "openrouter"` rather than by provider kind.
            val acc = if (kind == SignInKind.Xai) xaiAccount else openRouterAccount
            // `accountSignIn` is shared by Xai and the other kind, so `running` and `failure`
            // count only when its provider is this kind's account. Without that check, an xAI
            // failure would also show on the other row.
            Triple(
                providers
                    .firstOrNull { if (kind == SignInKind.Xai) it.kind == ProviderConfig.Kind.Xai else it.signIn == "openrouter" }
                    ?.takeIf { acc?.signedIn == true }?.id,
                accountSignIn.provider == kind.account && accountSignIn.running,
                accountSignIn.failure?.takeIf { accountSignIn.provider == kind.account },
            )
        }
    }

/**
 * One row per `SignInKind` entry, in declaration order. A tap on a signed-in row opens that
 * provider through `openProvider`; any other tap calls `onOpen(kind)`.
 */
@Composable
internal fun AccountSignInGroup(
    ui: ModelSetupUi,
    onOpen: (SignInKind) -> Unit,
    openProvider: (String) -> Unit,
) {
    GroupLabel(ModelsCopy.SIGN_IN_GROUP)
    GroupCard {
        // Only index 0 passes `first = true` to `ListRow`.
        SignInKind.entries.forEachIndexed { i, kind ->
            val (signedId, running, _) = ui.signInState(kind)
            Box(Modifier.testTag("signin-${kind.tag}")) {
                // The click lambda is remembered with `signedId` as a key, so it is rebuilt once
                // sign-in completes. Otherwise a stale lambda would keep calling `onOpen` after
                // the account is signed in.
                ListRow(
                    null,
                    title = kind.label,
                    subtitle = ModelsCopy.signInRowLine(kind),
                    first = i == 0,
                    onClick = remember(signedId, openProvider, onOpen, kind) {
                        { signedId?.let(openProvider) ?: onOpen(kind) }
                    },
                    trailing = { signInRowContent(running, signedId, kind) },
                )
            }
        }
    }
}

/**
 * `skipPartiallyExpanded` opens the sheet straight to full height. Both the scrim tap and the
 * swipe-down route to `actions.dismiss`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SignInSheet(ui: ModelSetupUi, kind: SignInKind, actions: SignInSheetActions) {
    val c = MikaTheme.colors
    val dismiss = actions.dismiss
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = c.surface,
    ) {
        SignInSheetBody(ui, kind, actions)
    }
}

/**
 * Shown inside `SignInSheet`. It re-reads `signInState` on each recomposition, so the content
 * switches as the flow moves from idle to code to done or failed.
 */
@Composable
internal fun SignInSheetBody(ui: ModelSetupUi, kind: SignInKind, actions: SignInSheetActions) {
    val (_, running, failure) = ui.signInState(kind)
    // The code screen only exists while xAI has handed us a code AND the
    // flow is still running.
    val code = ui.accountSignIn.userCode
        .takeIf { running && kind == SignInKind.Xai && it.isNotBlank() }

    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 20.dp, end = 20.dp, bottom = 20.dp)
            .testTag("signin-sheet-${kind.tag}"),
        verticalArrangement = Arrangement.Top,
    ) {
        // A non-blank code exists only while the xAI flow runs; once it stops, the intro body
        // returns with any failure message.
        if (code != null) {
            DeviceCodeBody(ui.accountSignIn, code, cancel = remember(actions, kind) { { actions.cancel(kind) } })
        } else {
            // `busy` means a different flow holds the single sign-in slot. Example: the OpenRouter
            // sheet is open while ChatGPT sign-in runs; this kind's `running` is false and
            // `chatGptSignIn` is `Running`, so `busy` is true and Start is disabled.
            IntroBody(
                kind = kind,
                running = running,
                failure = failure,
                busy = !running && (ui.chatGptSignIn == ListState.Running || ui.accountSignIn.running),
                actions = actions,
            )
        }
    }
}

/**
 * Intro screen: title, explanation, optional notes, the Start button, then status lines that
 * depend on `running`, `busy` and `failure`.
 */
@Composable
private fun IntroBody(
    kind: SignInKind, running: Boolean, failure: String?, busy: Boolean,
    actions: SignInSheetActions,
) {
    val c = MikaTheme.colors
    Text(
        ModelsCopy.signInTitle(kind),
        Modifier.fillMaxWidth(),
        color = c.ink,
        textAlign = TextAlign.Center,
        style = MikaType.title,
    )
    Text(
        ModelsCopy.signInBody(kind),
        Modifier.padding(top = 10.dp),
        color = c.ink2, fontSize = 13.5.sp, lineHeight = 21.sp,
    )
    // Either note may be absent for a kind. The risk note uses warning colours; the info note uses
    // neutral fill.
    ModelsCopy.signInRisk(kind)?.let { Note(it, c.warnSoft, c.warn, Modifier.testTag("signin-risk")) }
    ModelsCopy.signInInfo(kind)?.let { Note(it, c.fill, c.ink2) }

    // Disabled while this kind runs, so a second start is not issued, and while another flow is
    // busy.
    MikaButton(
        text = ModelsCopy.signInStart(kind),
        onClick = remember(actions, kind) { { actions.start(kind) } },
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).testTag("signin-start"),
        enabled = !running && !busy,
    )
    // Disabled is not self-explanatory — say why, beside the thing it
    // explains: only one sign-in flow may run at a time.
    if (busy) Text(
        ModelsCopy.SIGN_IN_BUSY,
        Modifier.padding(top = 10.dp).testTag("signin-busy"),
        color = c.ink2, fontSize = 13.sp, lineHeight = 18.sp,
    )
    // Cancel here is a plain clickable text next to the waiting line rather than a button.
    if (running) Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            ModelsCopy.signInWaiting(kind),
            Modifier.weight(1f),
            color = c.ink2, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Text(
            ModelSetupCopy.CANCEL,
            Modifier.clickable(onClick = remember(actions, kind) { { actions.cancel(kind) } })
                .padding(start = 12.dp, top = 4.dp, bottom = 4.dp)
                .testTag("signin-cancel"),
            color = c.accent, fontSize = 13.sp,
        )
    }
    // The failure text is independent of `running` and `busy`, so it can appear together with the
    // busy line.
    if (failure != null) Text(
        failure,
        Modifier.padding(top = 10.dp).testTag("signin-failed"),
        color = c.bad, fontSize = 13.sp, lineHeight = 18.sp,
    )
    // The secondary way in, for kinds that have a key preset.
    if (kind.keyPreset != null && !running) MikaButton(
        text = ModelsCopy.SIGN_IN_USE_KEY,
        onClick = remember(actions, kind) { { actions.useApiKey(kind) } },
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).testTag("signin-use-key"),
        kind = ButtonKind.Text,
        size = ButtonSize.Medium,
    )
}

/**
 * xAI device flow: shows the one code the user copies and enters on the
 * provider's page, with a button that copies it and reopens that page.
 */
@Composable
private fun DeviceCodeBody(s: AccountSignInUi, code: String, cancel: () -> Unit) {
    // The context is needed by `copyAndReopen` for the clipboard service, the toast and the
    // browser.
    val c = MikaTheme.colors
    val ctx = LocalContext.current

    Text(
        ModelsCopy.XAI_CODE_TITLE,
        Modifier.fillMaxWidth(),
        color = c.ink,
        textAlign = TextAlign.Center,
        style = MikaType.title,
    )
    Text(
        ModelsCopy.XAI_CODE_BODY,
        Modifier.fillMaxWidth().padding(top = 10.dp),
        color = c.ink2, fontSize = 13.5.sp, textAlign = TextAlign.Center, lineHeight = 21.sp,
    )
    Text(
        code,
        Modifier.fillMaxWidth().padding(top = 16.dp).testTag("signin-code"),
        color = c.ink,
        fontSize = 30.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
        // Wide, monospaced letters so it reads as a code rather than body text.
        letterSpacing = 4.sp,
        textAlign = TextAlign.Center,
        lineHeight = 36.sp,
    )
    // An `expiresAtMs` of 0 or less hides the validity line.
    if (s.expiresAtMs > 0) {
        // Whole minutes are floored, then raised to at least 1, so a code that is near expiry or
        // already past it still reads "1". Example: 150,000 ms left gives 2. The value is
        // recomputed only when this composable recomposes; nothing here ticks it down.
        val mins = ((s.expiresAtMs - System.currentTimeMillis()) / 60_000).coerceAtLeast(1)
        Text(
            ModelsCopy.codeValid(mins.toInt()),
            Modifier.fillMaxWidth().padding(top = 4.dp),
            color = c.ink3, textAlign = TextAlign.Center, style = MikaType.hint,
        )
    }

    // Keyed on `ctx`, `code` and `s`, so a new code or URL gets a fresh lambda instead of copying
    // the old one.
    MikaButton(
        text = ModelsCopy.XAI_CODE_COPY_REOPEN,
        onClick = remember(ctx, code, s) { { copyAndReopen(ctx, code, s.openUrl) } },
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).testTag("signin-copy-reopen"),
        kind = ButtonKind.Tonal,
    )
    Text(
        ModelsCopy.XAI_CODE_WAITING,
        Modifier.fillMaxWidth().padding(top = 14.dp),
        color = c.ink2, fontSize = 13.sp, textAlign = TextAlign.Center,
    )
    // Cancels through the lambda built in `SignInSheetBody`, the same `actions.cancel(kind)` that
    // the intro's cancel link uses.
    MikaButton(
        ModelSetupCopy.CANCEL, cancel,
        Modifier.fillMaxWidth().padding(top = 4.dp).testTag("signin-cancel"),
        kind = ButtonKind.Text, size = ButtonSize.Medium,
    )
}

/** A quiet banner — the risk and informational notes share it. */
@Composable
private fun Note(text: String, bg: androidx.compose.ui.graphics.Color, fg: androidx.compose.ui.graphics.Color, modifier: Modifier = Modifier) {
    // The first padding sits outside the tinted background and spaces the note from the content
    // above. The second padding sits inside it and insets the text.
    Text(
        text,
        modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .background(bg, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = fg, fontSize = 12.5.sp, lineHeight = 19.sp,
    )
}

/**
 * Copies the code, confirms with a toast, then opens the page where the code is entered.
 */
private fun copyAndReopen(ctx: Context, code: String, url: String) {
    // If the clipboard service is unavailable, the copy is skipped without error, but the toast
    // still says it was copied.
    ctx.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("code", code))
    Toast.makeText(ctx, tr(R.string.account_signin_copied), Toast.LENGTH_SHORT).show()
    // Reopen the sign-in page so the copied code can be entered there.
    if (url.isNotBlank()) openInBrowser(ctx, url)
}

/** A sign-in row's end: a spinner while its flow runs, "signed in" once it is, else a chevron. */
@Composable
private fun signInRowContent(running: Boolean, signedId: String?, kind: SignInKind) {
    val c = MikaTheme.colors
    // `running` is checked first, so a flow restarted on an already signed-in account shows the
    // spinner rather than the signed-in label.
    when {
        running -> androidx.compose.material3.CircularProgressIndicator(
            Modifier.size(16.dp).testTag("signin-running-${kind.tag}"), strokeWidth = 2.dp,
        )
        signedId != null -> Text(ModelsCopy.ACCOUNT_SIGNED_IN, color = c.ok, style = MikaType.caption)
        else -> androidx.compose.material3.Icon(MikaIcons.chevron, contentDescription = null, tint = c.ink3)
    }
}
