package com.pelberio.mika.core.model

/**
 * The wire protocols a listed model may name for itself, in order of preference. [wire] is the
 * stored and listed key; [path] the endpoint path that a `supported_endpoints` entry ends with.
 */
enum class ModelProtocol(val wire: String, val path: String) {
    ChatCompletions("openai-chat-completions", "/chat/completions"),
    Responses("openai-responses", "/responses"),
    AnthropicMessages("anthropic-messages", "/messages");

    companion object {
        fun of(wire: String?): ModelProtocol? = entries.firstOrNull { it.wire == wire }

        /** A `supported_endpoints` entry such as `/v1/chat/completions`. */
        fun ofPath(path: String): ModelProtocol? {
            val p = path.trim().trimEnd('/')
            return entries.firstOrNull { p.endsWith(it.path) }
        }
    }
}
