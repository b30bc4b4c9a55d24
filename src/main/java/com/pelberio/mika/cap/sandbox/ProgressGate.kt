/*
 * Rate-limits progress events: offer passes the first call, then only calls at least intervalMs
 * after the last one it passed.
 */
package com.pelberio.mika.cap.sandbox

/**
 * 进度事件速率闸：intervalMs 内只放行一次。
 */
class ProgressGate(
    private val intervalMs: Long = 1000,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private var last = Long.MIN_VALUE

    @Synchronized
    fun offer(): Boolean {
        val t = now()
        if (last != Long.MIN_VALUE && t - last < intervalMs) return false
        last = t
        return true
    }
}
