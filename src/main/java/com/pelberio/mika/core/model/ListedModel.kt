package com.pelberio.mika.core.model

/**
 * One model from a provider's listing. Every flag is null when the provider did not say.
 * [unsupportedApis] names the `api` protocols the listing offered that none of [ModelProtocol]
 * matched; [thinkingTypes] the thinking modes an Anthropic model accepts.
 */
data class ListedModel(
    val id: String,
    val displayName: String = "",
    val toolCalls: Boolean? = null,
    val vision: Boolean? = null,
    val contextTokens: Int? = null,
    val reasoning: Boolean? = null,
    val endpoint: ModelEndpoint? = null,
    val unsupportedApis: List<String> = emptyList(),
    val chat: Boolean? = null,
    val reasoningEfforts: List<String>? = null,
    val thinkingTypes: List<String>? = null,
    val protocols: List<ModelProtocol>? = null,
) {
    /** False when the listing offered the model only through protocols this app cannot speak. */
    val usable: Boolean get() = unsupportedApis.isEmpty()
}
