package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Usage
import com.pelberio.mika.core.record.RunEvent
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The tokens one run spent. Put in the run's coroutine context, it hears every metered model call
 * made inside the run (see [metered]); [event] gives the summary line for the run's record.
 */
class RunUsageTally : AbstractCoroutineContextElement(Key), UsageSink {
    companion object Key : CoroutineContext.Key<RunUsageTally>

    private var calls = 0
    private var withoutUsage = 0
    private var input = 0L
    private var output = 0L
    private var cached = 0L
    private var reasoning = 0L

    @Synchronized
    override fun record(source: UsageSource, usage: Usage?) {
        calls++
        if (usage == null) { withoutUsage++; return }
        input += usage.inputTokens
        output += usage.outputTokens
        cached += usage.cachedInputTokens
        reasoning += usage.reasoningTokens
    }

    /** The usage summary of the run so far, as a `usage` state event. */
    @Synchronized
    fun event(atMs: Long): RunEvent = RunEvent.State(
        atMs,
        "usage",
        "calls=$calls input=$input output=$output cached=$cached reasoning=$reasoning without_usage=$withoutUsage",
    )
}
