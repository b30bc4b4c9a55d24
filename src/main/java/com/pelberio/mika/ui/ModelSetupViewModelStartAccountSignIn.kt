package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider

/**
 * Connects the chosen account provider through the browser and returns it together with
 * a failed model listing, if any.
 */
internal suspend fun ModelSetupViewModel.startAccountSignIn(
    provider: AccountProvider,
    browser: SignInBrowser,
): Pair<Provider, ModelListResult.Failed?> {
    val (p, listed) = when (provider) {
        AccountProvider.Xai -> connectXai(browser)
        AccountProvider.OpenRouter -> connectOpenRouter(browser)
    }
    // No main model yet: pick this provider's default model as main.
    if (store.roles.value.main == null) {
        // If there is no default main, the first option is used. With no options, no role is set.
        val options = ModelOptions.ofProvider(p, store.list())
        (ModelOptions.defaultMain(options) ?: options.firstOrNull()?.id)?.let {
            use(ModelRole.Main, p, it, options)
        }
    }
    // Only a failed listing is passed back. Any other result becomes null.
    return p to (listed as? ModelListResult.Failed)
}
