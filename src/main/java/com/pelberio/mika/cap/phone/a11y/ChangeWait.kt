package com.pelberio.mika.cap.phone.a11y

import com.pelberio.mika.cap.phone.display.FrameMath

/**
 * 静置等待策略: [CAP_MS] 为硬上限; 静置 [QUIET_MS] 以上且 tree 有变化即判 changed;
 * 否则静置、相邻两帧不变且当前帧与 [beforeFrame] 不同也判 changed; 超时按帧差或 tree 变化定.
 *
 * 纯逻辑不碰 Android: 时钟 [now] / [sleep] / 帧 [frame] / tree 事件 [treeChanged] / 静置 [quietForMs] 均注入.
 */
internal object ChangeWait {
    const val QUIET_MS = 400L
    const val CAP_MS = 2500L
    const val POLL_MS = 150L
    private const val MIN_SLEEP_MS = 10L

    suspend fun awaitStableChange(
        now: () -> Long,
        sleep: suspend (Long) -> Unit,
        frame: () -> IntArray?,
        quietForMs: () -> Long,
        treeChanged: () -> Boolean,
        beforeFrame: IntArray?,
    ): Boolean {
        // The deadline is fixed once, and every sleep is clamped to the time left, so no sleep
        // runs past it.
        val deadline = now() + CAP_MS
        var prev = frame()
        sleep(minOf(POLL_MS, maxOf(deadline - now(), 0L)))   // 先睡一拍, 再与首帧比较
        while (true) {
            val cur = frame()
            val quiet = quietForMs()
            // 快速路径: 已静置且 tree 有变化.
            if (quiet >= QUIET_MS && treeChanged()) return true
            // 相邻两帧都拍到且无差, 或都拍不到, 才算画面稳定.
            val stable = if (prev != null && cur != null) !FrameMath.differs(prev, cur) else prev === cur
            // Only the latest frame is compared with beforeFrame, so a change that later reverted
            // does not count.
            val frameChanged = FrameMath.differs(beforeFrame, cur)
            if (quiet >= QUIET_MS && stable && frameChanged) return true
            // 硬超时: 画面变了或 tree 变了都算 changed.
            if (now() >= deadline) return frameChanged || treeChanged()
            // 尚未静置时只睡到静置将满(不少于 MIN_SLEEP_MS); 已静置按 POLL_MS 轮询.
            val sleepMs = if (quiet < QUIET_MS) maxOf(minOf(POLL_MS, QUIET_MS - quiet), MIN_SLEEP_MS) else POLL_MS
            prev = cur
            sleep(minOf(sleepMs, maxOf(deadline - now(), 0L)))
        }
    }
}
