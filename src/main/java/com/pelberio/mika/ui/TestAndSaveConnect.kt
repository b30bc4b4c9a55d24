package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions

/**
 * Saves the provider with the typed model id selected, and makes that model the main one when
 * no main is set yet and [noTools] is false.
 */
internal suspend fun ModelSetupViewModel.testAndSaveConnect(
        f: AddForm,
        baseUrl: String,
        key: String,
        models: List<ListedModel>,
        typed: String,
        listed: ListedModel?,
        noTools: Boolean,
) {
    // Only the typed id is selected, whatever the listing holds.
    val provider = store.connect(
        f.providerName,
        f.kind,
        baseUrl,
        key,
        models,
        f.sessionHeader,
        setOf(typed),
        // A typed id that the listing doesn't contain is passed on separately.
        typed = if (listed == null) setOf(typed) else emptySet(),
    )
    // The typed id becomes main even when the listing lacks it; an existing main is never
    // replaced.
    if (!noTools && store.roles.value.main == null) {
        use(ModelRole.Main, provider, typed, ModelOptions.ofProvider(provider, store.list()))
    }
}
