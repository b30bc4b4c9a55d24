package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderConfig

/**
 * Signs out of an account provider: xAI through the account sign-out, any other kind through
 * the OpenRouter sign-out. Does nothing when the provider is unknown.
 */
internal suspend fun ModelSetupViewModel.runSignOutAccount(providerId: String) {
    val kind = store.provider(providerId)?.kind ?: return
    // Every kind other than Xai goes through the OpenRouter sign-out.
    if (kind == ProviderConfig.Kind.Xai) store.signOutAccount(providerId) else store.signOutOpenRouter(providerId)
}
