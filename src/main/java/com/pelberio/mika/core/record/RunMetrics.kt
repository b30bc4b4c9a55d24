package com.pelberio.mika.core.record

import kotlinx.serialization.Serializable

/**
 * What one run cost and where its time went, counted from its events: model calls and their
 * tokens and time, tool calls and their time. [allCalls], [allInputTokens] and [allOutputTokens]
 * are totals reported by the usage ledger for every call of the run (side calls included), when
 * it has them.
 */
@Serializable
data class RunMetrics(
    val runId: String,
    val startedAtMs: Long = 0L,
    val endedAtMs: Long = 0L,
    val outcome: String? = null,
    val steps: Int = 0,
    val modelCalls: Int = 0,
    val modelMs: Long = 0L,
    val retryWaitMs: Long = 0L,
    val toolCalls: Int = 0,
    val toolMs: Long = 0L,
    val toolWaitMs: Long = 0L,
    val inputTokens: Long = 0L,
    val outputTokens: Long = 0L,
    val cachedInputTokens: Long = 0L,
    val callsWithoutUsage: Int = 0,
    val compactions: Int = 0,
    val allCalls: Int? = null,
    val allInputTokens: Long? = null,
    val allOutputTokens: Long? = null,
) {
    val durationMs: Long get() = (endedAtMs - startedAtMs).coerceAtLeast(0L)

    /** Tokens of the run: the ledger's totals when they cover every counted call, else the events' sum. */
    val tokens: Long get() {
        val all = allCalls
        val aggregate = (all == null || all >= modelCalls) && allInputTokens != null && allOutputTokens != null
        return if (aggregate) allInputTokens!! + allOutputTokens!! else inputTokens + outputTokens
    }

    /** True when some calls reported no usage, so [tokens] is a floor. */
    val partial: Boolean get() = callsWithoutUsage > 0 || (allCalls != null && allCalls < modelCalls)

    companion object {
        fun of(events: List<RunEvent>, runId: String): RunMetrics {
            var m = RunMetrics(runId, startedAtMs = events.firstOrNull()?.atMs ?: 0L, endedAtMs = events.lastOrNull()?.atMs ?: 0L)
            var steps = 0
            for (e in events) {
                m = when (e) {
                    is RunEvent.ModelReply -> {
                        steps = maxOf(steps, e.step)
                        val usage = e.inputTokens != null || e.outputTokens != null
                        m.copy(
                            modelCalls = m.modelCalls + 1,
                            modelMs = m.modelMs + (e.latencyMs - e.retryWaitMs).coerceAtLeast(0L),
                            retryWaitMs = m.retryWaitMs + e.retryWaitMs,
                            inputTokens = m.inputTokens + (e.inputTokens ?: 0),
                            outputTokens = m.outputTokens + (e.outputTokens ?: 0),
                            cachedInputTokens = m.cachedInputTokens + (e.cachedInputTokens ?: 0),
                            callsWithoutUsage = m.callsWithoutUsage + if (usage) 0 else 1,
                        )
                    }
                    is RunEvent.ToolResult -> {
                        steps = maxOf(steps, e.step)
                        m.copy(toolCalls = m.toolCalls + 1, toolMs = m.toolMs + e.durationMs, toolWaitMs = m.toolWaitMs + e.waitMs)
                    }
                    is RunEvent.Compressed -> m.copy(compactions = m.compactions + 1)
                    is RunEvent.TaskStarted -> m.copy(startedAtMs = e.atMs)
                    is RunEvent.TaskEnded -> m.copy(endedAtMs = e.atMs, outcome = e.outcome)
                    else -> m
                }
            }
            return m.copy(steps = steps)
        }
    }
}
