package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderPresets
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Saves the form as a provider without probing it, then resets the form to the first preset.
 */
internal suspend fun ModelSetupViewModel.saveWithoutTest(f: AddForm) {
    val key = f.apiKey.trim()
    val baseUrl = f.baseUrl.trim()
    val typed = f.typedModel
    val saved = withContext(io) {
        // A blank key is stored as null, and the model list starts empty because nothing was
        // probed.
        val p = store.connect(
            name = f.providerName,
            kind = f.kind,
            baseUrl = baseUrl,
            apiKey = key.ifEmpty { null },
            models = emptyList(),
            sessionHeader = f.sessionHeader,
            untested = true,
        )
        // A typed model is recorded only when some text was entered.
        if (typed.isNotEmpty()) store.markTyped(p.id, typed)
        p
    }
    // If connect throws, this is skipped, so the form and busy flag keep their values.
    _state.update { s ->
        snapshot(
            s.copy(
                form = AddForm.of(ProviderPresets.all.first()),
                busy = false,
                probeNote = tr(R.string.model_saved_untested, f.providerName),
                // Only offered for selection when no main model is chosen yet.
                pickToProbe = if (store.roles.value.main == null) saved.id else null,
            ),
        )
    }
}
