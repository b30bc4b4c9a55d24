package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.model.Usage
import kotlinx.coroutines.currentCoroutineContext

/**
 * A [ChatModel] whose replies are metered: to its sink, and to the run's [RunUsageTally] when the
 * call runs inside one. Failed calls spend nothing on the meter.
 */
internal open class MeteredChatModel(
    private val inner: ChatModel,
    protected val source: UsageSource,
    protected val sink: UsageSink,
) : ChatModel by inner {
    override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>): ModelReply =
        inner.complete(system, messages, tools).also { report(it.usage) }

    protected suspend fun report(usage: Usage?) {
        sink.record(source, usage)
        currentCoroutineContext()[RunUsageTally]?.record(source, usage)
    }
}
