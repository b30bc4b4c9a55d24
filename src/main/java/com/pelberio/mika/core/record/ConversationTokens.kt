package com.pelberio.mika.core.record

/** Tokens used by a conversation's runs; [partial] when some runs or calls were not counted. */
data class ConversationTokens(val tokens: Long, val partial: Boolean) {
    companion object {
        /** The sum over [endedRuns]; null when none of them has metrics. */
        fun of(endedRuns: List<String>, metrics: Map<String, RunMetrics>): ConversationTokens? {
            val found = endedRuns.mapNotNull { metrics[it] }
            if (found.isEmpty()) return null
            return ConversationTokens(found.sumOf { it.tokens }, found.size < endedRuns.size || found.any { it.partial })
        }

        /** The tokens of one turn's run; null without metrics or without any usage reported. */
        fun turn(m: RunMetrics?): ConversationTokens? {
            if (m == null || m.modelCalls == 0) return null
            if (m.tokens == 0L && m.callsWithoutUsage > 0) return null
            return ConversationTokens(m.tokens, m.partial)
        }
    }
}
