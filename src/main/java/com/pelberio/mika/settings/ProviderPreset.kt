package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities

/** A known provider: default endpoint + the capabilities we assume by default. */
data class ProviderPreset(
    val label: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    val capabilities: Capabilities,
    /** Session header name this endpoint honours, if any. */
    val sessionHeader: String? = null,
    /** Self-hosted / local endpoint (Ollama, LM Studio). */
    val selfHosted: Boolean = false,
    /** Model-id prefixes that belong to this preset. Empty for backends that serve arbitrary models. */
    val familyTokens: List<String> = emptyList(),
    /** Reasoning-effort values offered for this backend. Empty list = none offered. */
    val reasoningLevels: List<String> = emptyList(),
)
