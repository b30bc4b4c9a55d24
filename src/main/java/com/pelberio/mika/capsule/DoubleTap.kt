/*
 * Holds at most one pending tap in `first`, which all three methods share. Callers feed each tap
 * to `tap`, then poll `settle` with the current time so an unanswered first tap turns into a
 * single tap. `reset` drops a pending tap without reporting anything.
 */
package com.pelberio.mika.capsule

/**
 * 双击手势的纯状态机，与 Android 无关，便于直接做表驱动测试。
 *
 * [tap] 每记入一次单击就调一次。判定：当前敲击与缓冲里的首击满足 时间差在 0..[timeoutMs] 内、
 * 落点落在 [slopPx] 内、且 source 相同，即算第二击，返回 [Tap.Double] 并清缓冲；否则开一轮，
 * 返回 [Tap.First]。
 */
internal class DoubleTap(
    val timeoutMs: Long,
    private val slopPx: Float,
) {
    enum class Tap {
        First,

        Double,
    }

    private data class Point(val at: Long, val x: Float, val y: Float, val source: Int)

    // 缓冲的首击落点；null 表示当前没有在等第二击的单击。
    private var first: Point? = null

    fun tap(now: Long, x: Float, y: Float, source: Int): Tap {
        val f = first
        // The difference must fall in 0..timeoutMs, so a time earlier than the buffered tap never
        // matches. With timeoutMs 300 and a first tap at 1000, a tap at 1300 qualifies and one at
        // 1301 does not.
        val withinTime = f != null && now - f.at in 0..timeoutMs
        val withinSlop =
            f != null && run {
                val dx = x - f.x
                val dy = y - f.y
                // This compares squared distances, so no square root is needed. With slopPx 10, an
                // offset of dx 6 and dy 8 gives 100 <= 100, which passes.
                dx * dx + dy * dy <= slopPx * slopPx
            }
        // 第二击须来自与首击相同的 source，不同来源的敲击不凑成双击。
        val sameSource = f != null && source == f.source
        return if (f != null && withinTime && withinSlop && sameSource) {
            first = null
            Tap.Double
        } else {
            // Any tap that does not match replaces the buffered one, so a failed second tap
            // becomes the first tap of a new round.
            first = Point(now, x, y, source)
            Tap.First
        }
    }

    /**
     * 超时收口：首击之后到 [timeoutMs] 都没等到第二击，这轮就是**一次**单击。
     * 已超时则清空并返回 true；还没到或本就没在等返回 false。
     */
    fun settle(now: Long): Boolean {
        val f = first
        // With timeoutMs 300 and a first tap at 1000, this returns false at 1299 and clears the
        // buffer and returns true at 1300.
        if (f == null || now - f.at < timeoutMs) return false
        first = null
        return true
    }

    /** 丢弃进行中的首击，避免下一次敲击误判成"双击"。 */
    fun reset() {
        first = null
    }
}
