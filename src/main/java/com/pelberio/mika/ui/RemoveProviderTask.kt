package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderConfig

/**
 * Deletes a provider, signing out first for ChatGPT and Xai providers.
 */
class RemoveProviderTask(
    private val viewModel: ModelSetupViewModel,
    private val providerId: String
) {
    suspend operator fun invoke() {
        // Sign-out runs first, while the provider is still stored; an unknown id gives a null kind
        // and skips sign-out.
        when (viewModel.store.provider(providerId)?.kind) {
            ProviderConfig.Kind.ChatGpt -> viewModel.store.signOutChatGpt(providerId)
            ProviderConfig.Kind.Xai -> viewModel.store.signOutAccount(providerId)
            // Other kinds and unknown providers need no sign-out.
            else -> { }
        }
        viewModel.store.removeProvider(providerId)
    }
}
