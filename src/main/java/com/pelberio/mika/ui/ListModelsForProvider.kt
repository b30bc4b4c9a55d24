package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.settings.Provider

/** Lists the models offered by the provider. */
class ListModelsForProvider(
    private val viewModel: ModelSetupViewModel,
    private val provider: Provider
) {
    /**
     * The whole provider, not just its id, goes to the store.
     */
    suspend operator fun invoke(): ModelListResult = viewModel.store.listModels(provider)
}
