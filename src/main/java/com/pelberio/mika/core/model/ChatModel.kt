package com.pelberio.mika.core.model

/** One chat-completion endpoint: a named model with its capabilities. */
interface ChatModel {
    val name: String
    val capabilities: Capabilities

    /** One model turn: the system prompt, the history and the tools offered. */
    suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply
}
