package com.pelberio.mika.ui

import androidx.lifecycle.viewModelScope
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ListFailure
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.ui.ModelSetupViewModel.ListProbe
import com.pelberio.mika.ui.ModelSetupViewModel.ProbeOutcome
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * Test the connection and, on success, save the provider.
 */
suspend fun ModelSetupViewModel.testAndSave(form: AddForm) {
    // Probes receive a blank key as null, while saveProvider gets the trimmed string unchanged.
    val apiKey = form.apiKey.trim()
    val baseUrl = form.baseUrl.trim()
    val directModel = form.typedModel
    val listed = withContext(io) { testAndSaveListModels(form, baseUrl, apiKey) }
    val models = when (listed) {
        is ModelListResult.Ok -> listed.models
        is ModelListResult.Failed -> {
            // A listing failure only stops here when the provider does support listing and the
            // user typed no model; otherwise carry on with no listed models.
            if (listed.reason != ListFailure.NotSupported && directModel.isEmpty()) {
                // Switching to manual entry lets the user type a model and retry past the failed
                // listing.
                _state.update {
                    it.copy(
                        form = it.form.copy(test = ListState.Failed(listed.message), manual = true),
                    )
                }
                return
            }
            emptyList()
        }
    }
    // Reached with an empty list after NotSupported, or after a failure when a model was typed, so
    // only the second condition lets those through.
    if (models.isEmpty() && directModel.isEmpty()) {
        // Nothing listed and no typed model: flag the empty listing instead of saving.
        _state.update { it.copy(form = it.form.copy(test = ListState.Idle, noList = true)) }
        return
    }
    // A typed model skips probing the listed ones.
    if (directModel.isEmpty()) {
        // The models the server listed need probing before saving.
        val probe = probe(form, baseUrl, apiKey, models)
        when (probe) {
            is ListProbe.Blocked -> {
                _state.update { it.copy(form = it.form.copy(test = ListState.Failed(probe.message))) }
                return
            }
            is ListProbe.Done -> {
                // No main model was found and at least one listed model was rejected.
                val noUsableModels = probe.main == null && probe.rejected.isNotEmpty()
                // The provider is saved either way; a main model is picked only when one is usable.
                val saved = withContext(io) { testAndSaveSaved(form, baseUrl, apiKey, models, probe, noUsableModels) }
                _state.update {
                    // Return to a blank Add form with the probe notice.
                    snapshot(
                        it.copy(
                            form = AddForm.of(ProviderPresets.all.first()),
                            formOpen = false,
                            busy = false,
                            // Mark the saved provider only when none of its listed models is usable.
                            pickToProbe = if (noUsableModels) saved.id else null,
                            probeNote = probeNote(probe),
                        ),
                    )
                }
                return
            }
        }
    }
    // Probe the typed model, using the capabilities of its listed entry when there is one.
    val listedModel = models.find { it.id == directModel }
    // An unrecognised base URL falls back to the custom preset's capabilities.
    val provider = ProviderPresets.forBaseUrl(baseUrl) ?: ProviderPresets.custom
    // Without a listed entry, or if the merge yields nothing, the preset capabilities are used as
    // they are.
    val baseCapabilities = listedModel?.let {
        ModelOptions.merge(listOf(it), provider.capabilities).firstOrNull()?.capabilities
    } ?: provider.capabilities
    // The key may be left out only for a custom form whose listing returned nothing.
    val outcome = probeModel(
        kind = form.kind,
        baseUrl = baseUrl,
        key = apiKey.ifEmpty { null },
        sessionHeader = form.sessionHeader,
        model = directModel,
        endpoint = listedModel?.endpoint,
        caps = baseCapabilities,
        exampleKind = form.exampleKind,
        listMissing = models.isEmpty() && form.isCustom,
    )
    if (outcome is ProbeOutcome.Failed) {
        _state.update { it.copy(form = it.form.copy(test = ListState.Failed(outcome.message))) }
        return
    }
    // A NoToolCall verdict still saves the model; only Failed blocks the save.
    val noToolCall = outcome is ProbeOutcome.NoToolCall
    withContext(io) { testAndSaveConnect(form, baseUrl, apiKey, models, directModel, listedModel, noToolCall) }
    // Return to a blank form; a NoToolCall verdict is reported in the notice.
    val notice = if (noToolCall) tr(R.string.model_probe_no_tools, directModel) else null
    _state.update {
        snapshot(
            it.copy(form = AddForm.of(ProviderPresets.all.first()), formOpen = false, busy = false, probeNote = notice),
        )
    }
}
