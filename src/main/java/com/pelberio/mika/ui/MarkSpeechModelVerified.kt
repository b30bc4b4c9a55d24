package com.pelberio.mika.ui

import com.pelberio.mika.settings.Provider

/**
 * Marks the given speech-to-text model as verified for the provider.
 */
class MarkSpeechModelVerified(
    private val viewModel: ModelSetupViewModel,
    private val provider: Provider,
    private val model: String
) {
    /**
     * Verification is recorded under the provider's id, so it is tracked per provider.
     */
    suspend operator fun invoke() {
        viewModel.store.markVerified(provider.id, model)
    }
}
