package com.pelberio.mika.ui

import com.pelberio.mika.settings.Provider
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Re-probes the saved models of one provider. The first failure is shown on that
 * provider's card and stops the run; otherwise the provider's retest entry is cleared.
 */
internal suspend fun ModelSetupViewModel.retest(
    models: List<String>,
    provider: Provider,
    providerId: String,
) {
    // Models are probed in list order, and the first failure ends the run, so later models are
    // left untouched.
    for (m in models) {
        val probe = probeSaved(provider, m)
        if (probe is ModelSetupViewModel.ProbeOutcome.Failed) {
            _state.update { s ->
                snapshot(s.copy(retest = s.retest + (providerId to ListState.Failed(probe.message))))
            }
            return
        }
        // Reached only after this model's probe passed.
        withContext(io) { store.markVerified(providerId, m) }
    }
    // An empty list also reaches here, clearing the provider's entry without any probe.
    _state.update { s -> snapshot(s.copy(retest = s.retest - providerId)) }
}
