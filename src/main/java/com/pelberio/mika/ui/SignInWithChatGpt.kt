package com.pelberio.mika.ui

import com.pelberio.mika.core.chatgpt.SignInException
import com.pelberio.mika.core.chatgpt.signInWithChatGpt
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProviderConfig

/**
 * Connects ChatGPT via browser sign-in, then lists its models and saves the provider. Returns
 * `(error, noClientId)`: the model-listing failure message (null when there is none) and
 * whether no client id was registered beforehand.
 */
internal suspend fun ModelSetupViewModel.runSignInWithChatGpt(
    browser: SignInBrowser,
): Pair<String?, Boolean> {
    // The client id is read before sign-in, so the returned flag reflects that state even if
    // sign-in then saves a new id.
    val (registration, clientId) = store.chatGptRegistration()
    // Read before sign-in: its saved session is offered to sign-in, and its models become the
    // fallback if listing fails.
    val existing = store.chatGptProvider()
    val session = signInWithChatGpt(
        store.chatGptAuth,
        registration,
        clientId,
        existing?.let { store.chatGptSession(it.id) },
        browser::open,
        store::rememberChatGptClient,
        { e: SignInException? -> browser.page(e?.let { ModelsCopy.chatGptFailure(it.reason, it.code) }) },
    )
    val listed = store.listModels(
        ProviderConfig.Kind.ChatGpt,
        "https://api.openai.com/v1",
        session.accessToken,
    )
    // Keep the models already saved when listing fails.
    val models = (listed as? ModelListResult.Ok)?.models ?: existing?.models.orEmpty()
    // Saved even when listing fails; with no earlier provider the model list is then empty.
    val provider = store.connectChatGpt(session, models)
    // Pick a main model only when none is set yet.
    if (store.roles.value.main == null) {
        // Falls back from the default main to the first option, and picks nothing when there are
        // no options.
        val options = ModelOptions.ofProvider(provider, store.list())
        (ModelOptions.defaultMain(options) ?: options.firstOrNull()?.id)?.let { use(ModelRole.Main, provider, it, options) }
    }
    return (listed as? ModelListResult.Failed)?.message to (clientId == null)
}
