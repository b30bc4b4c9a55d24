/*
 * Captures a provider and its listed models, then saves them through the view model's store under
 * the provider's id.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.settings.Provider

/**
 * Stores the models listed by the provider.
 */
class RememberListedModels(
    private val viewModel: ModelSetupViewModel,
    private val provider: Provider,
    private val models: List<ListedModel>
) {
    suspend operator fun invoke() {
        viewModel.store.rememberModels(provider.id, models)
    }
}
