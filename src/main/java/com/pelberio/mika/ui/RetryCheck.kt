package com.pelberio.mika.ui

/** Whether the turn at [index] can be retried; see [canRetryAt]. */
internal object RetryCheck {
    /**
     * Adds no rule of its own; the answer comes entirely from canRetryAt.
     */
    operator fun invoke(exchanges: List<Exchange>, index: Int, loading: Boolean): Boolean =
        canRetryAt(exchanges, index, loading)
}
