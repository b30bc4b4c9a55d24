package com.pelberio.mika.core.model

/** A listed model's own endpoint: its protocol, base URL and reasoning-field spelling. */
data class ModelEndpoint(
    val protocol: ModelProtocol,
    val baseUrl: String,
    val reasoningField: String? = null,
) {
    /**
     * The base URL the adapter for [protocol] expects: the Anthropic adapter adds `/v1/messages`
     * itself, so a trailing `/v1` is dropped there; the OpenAI adapters take the base as listed.
     */
    val adapterBaseUrl: String
        get() {
            val base = baseUrl.trim().trimEnd('/')
            return if (protocol == ModelProtocol.AnthropicMessages) base.removeSuffix("/v1") else base
        }
}
