package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.ModelError

/**
 * Retries of a model call: passing faults (rate limits, 5xx, network, cut streams) wait with
 * exponential back-off up to [maxRetries]; the waits of one task are capped at [taskBudgetMs].
 */
class RetryPolicy(
    private val maxRetries: Int = 3,
    private val baseMs: Long = 1_000L,
    private val maxDelayMs: Long = 20_000L,
    private val taskBudgetMs: Long = 120_000L,
) {
    /** The wait before retry number [retries] + 1, or null to give up. */
    fun delayFor(e: ModelError, retries: Int, taskWaitMs: Long): Long? {
        if (retries >= maxRetries || !retryable(e)) return null
        val wait = minOf(maxDelayMs, baseMs shl minOf(retries, 16))
        return if (taskWaitMs + wait > taskBudgetMs) null else wait
    }

    private fun retryable(e: ModelError): Boolean = when (e) {
        is ModelError.RateLimited, is ModelError.Network, is ModelError.StreamCut, is ModelError.Proxy -> true
        is ModelError.Server -> e.status >= 500 || e.status == 408 || e.status == 429
        else -> false
    }

    companion object {
        /** No retries at all. */
        val NONE = RetryPolicy(maxRetries = 0)

        /** A short label for the retry event. */
        fun label(e: ModelError): String = when (e) {
            is ModelError.Server -> "http_${e.status}"
            else -> (e::class.simpleName ?: "error").replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()
        }
    }
}
