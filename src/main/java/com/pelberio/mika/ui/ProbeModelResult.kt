/*
 * Holds every setting needed for one probe, fixed at construction, and on each invocation forwards
 * them in order to the view model's store, returning its ProbeResult as is.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ModelEndpoint
import com.pelberio.mika.settings.ProbeResult
import com.pelberio.mika.settings.ProviderConfig

/**
 * Probes the exact typed model against the provider configuration.
 */
class ProbeModelResult(
    private val viewModel: ModelSetupViewModel,
    private val kind: ProviderConfig.Kind,
    private val baseUrl: String,
    private val key: String,
    private val sessionHeader: String,
    private val model: String,
    private val endpoint: ModelEndpoint,
    private val caps: Capabilities
) {
    /**
     * Suspends until the store's probe finishes; this wrapper keeps no result, so each call probes
     * again.
     */
    suspend operator fun invoke(): ProbeResult =
        viewModel.store.probe(kind, baseUrl, key, sessionHeader, model, endpoint, caps)
}
