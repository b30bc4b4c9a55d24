package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.StreamingChatModel
import com.pelberio.mika.core.model.ToolSpec

/** A metered [StreamingChatModel]. */
internal class MeteredStreamingChatModel(
    private val inner: StreamingChatModel,
    source: UsageSource,
    sink: UsageSink,
) : MeteredChatModel(inner, source, sink), StreamingChatModel {
    override suspend fun completeStreaming(
        system: String, messages: List<Message>, tools: List<ToolSpec>, onText: (String) -> Unit,
    ): ModelReply = inner.completeStreaming(system, messages, tools, onText).also { report(it.usage) }
}
