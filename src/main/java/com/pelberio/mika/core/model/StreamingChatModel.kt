package com.pelberio.mika.core.model

/** A [ChatModel] that can hand text to [onText] as it arrives. */
interface StreamingChatModel : ChatModel {
    suspend fun completeStreaming(
        system: String,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply
}
