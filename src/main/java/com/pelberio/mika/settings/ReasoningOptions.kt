package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ListedModel

/**
 * The reasoning-effort levels offered for a model: the provider's own list when its listing gave
 * one ([fromProvider]), else the preset's levels for the base URL.
 */
data class ReasoningOptions(val levels: List<String>, val fromProvider: Boolean) {
    companion object {
        /** Null when the model does not reason at all. */
        fun of(cfg: ProviderConfig, listed: ListedModel?): ReasoningOptions? {
            listed?.reasoningEfforts?.let { return ReasoningOptions(it, true) }
            if (!(listed?.reasoning ?: cfg.capabilities.reasoning)) return null
            return ReasoningOptions(ProviderPresets.forBaseUrl(cfg.baseUrl)?.reasoningLevels.orEmpty(), false)
        }
    }
}
