package com.pelberio.mika.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * The connection section for ChatGPT: status, optional account email, usage management and
 * sign-in/out, then footer notes.
 */
@Composable
private fun ChatGptConnection(ui: ModelSetupUi, state: ListState, actions: ProviderDetailActions) {
    val c = MikaTheme.colors
    val account = ui.chatGptAccount
    // A missing account counts as signed out.
    val signedIn = account != null && account.signedIn
    GroupCard {
        ListRow(
            null,
            ModelsCopy.STATUS,
            first = true,
        ) { Text(chatGptStatusLabel(signedIn, state)) }
        // The email row is omitted when the email is missing or empty, so Status stays the first
        // row.
        account?.email?.takeIf { it.isNotEmpty() }?.let { email ->
            ListRow(null, ModelsCopy.CHATGPT_ACCOUNT) { Text(email) }
        }
        ListRow(
            null,
            ModelsCopy.CHATGPT_MANAGE_USAGE,
            valueColor = c.accent,
            onClick = actions.manageUsage,
        ) { Text("›") }
        if (signedIn) {
            ListRow(
                null,
                ModelsCopy.CHATGPT_SIGN_OUT,
                valueColor = c.bad,
                onClick = actions.signOut,
            )
        } else {
            // While sign-in is running, the row shows the waiting label but keeps its click
            // action.
            val running = ui.chatGptSignIn == ListState.Running
            ListRow(
                null,
                if (running) ModelsCopy.CHATGPT_WAITING else ModelsCopy.CHATGPT_CONTINUE,
                valueColor = c.accent,
                onClick = actions.signIn,
            )
        }
    }
    FooterNote(
        if (signedIn) ModelsCopy.CHATGPT_PLAN_NOTE else ModelsCopy.CHATGPT_SIGNED_OUT_NOTE,
    )
    // The sign-out could not confirm the revoke, so the account may still be linked.
    if (ui.chatGptRevokeUnconfirmed) {
        FooterNote(ModelsCopy.CHATGPT_REVOKE_UNCONFIRMED, color = c.warn)
    }
    (ui.chatGptSignIn as? ListState.Failed)?.let { FooterNote(it.message, color = c.bad) }
}

// ── Account-sign-in connection (xAI / OpenRouter) ───────────────────────────

/**
 * The connection section for the account sign-in providers (xAI and OpenRouter):
 * account and status rows, then the management and sign-in/out actions.
 */
@Composable
private fun AccountConnection(
    ui: ModelSetupUi,
    p: Provider,
    state: ListState,
    actions: ProviderDetailActions,
) {
    val c = MikaTheme.colors
    // Any provider kind other than Xai is treated as OpenRouter.
    val kind = if (p.kind == ProviderConfig.Kind.Xai) SignInKind.Xai else SignInKind.OpenRouter
    val account = if (kind == SignInKind.Xai) ui.xaiAccount else ui.openRouterAccount
    val signedIn = account != null && account.signedIn
    // The first component of the sign-in state is not used here.
    val (_, waiting, failure) = signInState(ui, kind)
    GroupCard {
        account?.label?.takeIf { it.isNotEmpty() }?.let { label ->
            ListRow(
                null,
                ModelsCopy.CHATGPT_ACCOUNT,
                first = true,
            ) { Text(label) }
        }
        // This row leads the card only when the account row above was skipped, so the label check
        // must stay the same as the takeIf condition on the account row.
        ListRow(
            null,
            ModelsCopy.STATUS,
            first = account?.label.isNullOrEmpty(),
        ) {
            Text(
                when {
                    // Loading and Unauthorized are checked before signedIn, so a signed-in account
                    // still shows "checking" or "need sign-in" while the list is in those states.
                    state == ListState.Loading -> ModelsCopy.CHATGPT_CHECKING
                    state == ListState.Unauthorized -> ModelsCopy.LIST_NEED_SIGN_IN
                    signedIn -> ModelsCopy.ACCOUNT_SIGNED_IN
                    else -> ModelsCopy.ACCOUNT_NOT_SIGNED_IN
                }
            )
        }
    }

    GroupCard {
        // Is this provider already the Main model?
        val mainP = ui.configFor(ModelRole.Main)?.providerId == p.id
        // Provider has no options to offer → can't be set as main.
        val noMainStep = ui.options(p).isEmpty()
        if (signedIn && !mainP && !noMainStep) {
            ListRow(
                null,
                ModelsCopy.SET_MAIN,
                note = ModelsCopy.SET_MAIN_NOTE,
                first = true,
                onClick = actions.useAsMain,
            ) { Text("›") }
        }
        // The manage row leads the card whenever the set-main row is hidden.
        ListRow(
            null,
            ModelsCopy.accountManage(kind),
            first = !signedIn || mainP || noMainStep,
            valueColor = c.accent,
            onClick = actions.manageUsage,
        ) { Text("›") }
        if (signedIn) {
            ListRow(
                null,
                ModelsCopy.CHATGPT_SIGN_OUT,
                note = ModelsCopy.SIGN_OUT_NOTE,
                valueColor = c.bad,
                onClick = actions.signOut,
            )
        } else {
            val running = waiting
            ListRow(
                null,
                if (running) ModelsCopy.SIGN_IN_RUNNING else ModelsCopy.signInStart(kind),
                valueColor = c.accent,
                onClick = actions.signIn,
            )
        }
    }
    FooterNote(ModelsCopy.accountNote(kind, signedIn))
    // Signed-in xAI accounts get a standing warning about 403 responses.
    if (signedIn && kind == SignInKind.Xai) {
        FooterNote(
            ModelsCopy.XAI_403_NOTE,
            Modifier.testTag("account-403-note"),
            c.warn,
        )
    }
    // With no failure message, no error note is shown.
    failure?.let { FooterNote(it, color = c.bad) }
}
