package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider

/**
 * Saves the provider with the probed main model selected, and picks a main model when none is
 * set yet unless [noneUsable].
 */
internal suspend fun ModelSetupViewModel.testAndSaveSaved(
        f: AddForm,
        baseUrl: String,
        key: String,
        models: List<ListedModel>,
        probed: ModelSetupViewModel.ListProbe.Done,
        noneUsable: Boolean,
): Provider {
    // The selection is empty when the probe found no main model.
    val provider = store.connect(
        f.providerName,
        f.kind,
        baseUrl,
        key,
        models,
        f.sessionHeader,
        probed.main?.let(::setOf).orEmpty(),
    )
    // Skipped when no model is usable or a main already exists; picks nothing when there are no
    // options.
    if (!noneUsable && store.roles.value.main == null) {
        val options = ModelOptions.ofProvider(provider, store.list())
        // The probed main first, then the family default, then the first option.
        (probed.main ?: ModelOptions.defaultMain(options, f.familyTokens) ?: options.firstOrNull()?.id)
            ?.let { use(ModelRole.Main, provider, it, options) }
    }
    return provider
}
