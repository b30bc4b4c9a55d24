package com.pelberio.mika.core.cap.web

import kotlinx.coroutines.delay

/** How long to wait for a page to settle after an action. */
object SettlePolicy {
    /**
     * Waits for DOM quiet ([quiet], given the time left) and network idle ([idle]), polling every
     * [pollMs]: settled once both hold within [capMs], with network idle given at most [networkCapMs].
     * False when the cap passes first.
     */
    suspend fun settle(
        clock: () -> Long,
        quiet: suspend (Long) -> Boolean,
        idle: () -> Boolean,
        networkCapMs: Long,
        capMs: Long,
        pollMs: Long,
    ): Boolean {
        val start = clock()
        if (!quiet(capMs)) return false
        while (!idle()) {
            val spent = clock() - start
            if (spent >= minOf(capMs, networkCapMs)) return false
            delay(pollMs)
        }
        val left = capMs - (clock() - start)
        return left <= 0 || quiet(left)
    }

    /**
     * Samples the page's content [signature] every [intervalMs] until it stays the same [stableReads]
     * times in a row; false after [maxReads] samples or [capMs].
     */
    suspend fun contentStable(
        clock: () -> Long,
        signature: suspend () -> String?,
        intervalMs: Long,
        stableReads: Int,
        maxReads: Int,
        capMs: Long,
    ): Boolean {
        val start = clock()
        var last = signature()
        var same = 0
        repeat(maxReads) {
            if (clock() - start >= capMs) return false
            delay(intervalMs)
            val now = signature()
            same = if (now != null && now == last) same + 1 else 0
            last = now
            if (same >= stableReads) return true
        }
        return false
    }
}
