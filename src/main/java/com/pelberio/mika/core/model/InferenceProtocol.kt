package com.pelberio.mika.core.model

/** The request format of one inference call, with the provider family it belongs to. */
enum class InferenceProtocol(val provider: String) {
    Chat("openai-compatible"),
    Responses("openai-responses"),
    Anthropic("anthropic"),
    Gemini("gemini"),
}
