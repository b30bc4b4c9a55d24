package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ModelProtocol

/**
 * One saved model on a provider's connection: what [ProviderStore] turns into a live client for a
 * role. [name] and [providerId] tie it to its [Provider]; kind and base URL are copied from it.
 */
data class ProviderConfig(
    val id: String,
    val kind: Kind,
    val baseUrl: String,
    val model: String,
    val capabilities: Capabilities,
    val name: String = "",
    val providerId: String = "",
) {
    /** The API family a connection speaks. */
    enum class Kind {
        OpenAiCompat, Anthropic, Gemini, OpenAiResponses, ChatGpt, Xai;

        /** The listed-model protocol this kind's client speaks ([of] the other way); null when no listing names it. */
        val protocol: ModelProtocol?
            get() = when (this) {
                OpenAiCompat -> ModelProtocol.ChatCompletions
                OpenAiResponses -> ModelProtocol.Responses
                Anthropic -> ModelProtocol.AnthropicMessages
                else -> null
            }

        companion object {
            /** The kind whose client speaks a listed model's own [protocol]. */
            fun of(protocol: ModelProtocol): Kind = when (protocol) {
                ModelProtocol.ChatCompletions -> OpenAiCompat
                ModelProtocol.Responses -> OpenAiResponses
                ModelProtocol.AnthropicMessages -> Anthropic
            }
        }
    }
}
