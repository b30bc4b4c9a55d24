package com.pelberio.mika.ui

import com.pelberio.mika.settings.Provider

/**
 * Marks the picked model as verified for this provider after a re-test.
 */
class MarkRetestVerified(
    private val viewModel: ModelSetupViewModel,
    private val provider: Provider,
    private val model: String
) {
    /**
     * Verification is keyed by the provider's id together with the model name.
     */
    suspend operator fun invoke() {
        viewModel.store.markVerified(provider.id, model)
    }
}
