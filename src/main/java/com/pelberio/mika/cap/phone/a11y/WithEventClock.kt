package com.pelberio.mika.cap.phone.a11y

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 跑 [block] 期间订阅本 display 的 a11y 事件流, 每来一个非内部事件就给 clock 打点; block 结束(含异常)即取消订阅.
 */
internal suspend fun <T> AndroidScreen.withEventClock(block: suspend (AndroidScreen.EventClock) -> T): T = coroutineScope {
    val clock = AndroidScreen.EventClock()
    // UNDISPATCHED starts the collector right away, before block runs, so marks are not delayed
    // until the first suspension of block.
    val job = launch(start = CoroutineStart.UNDISPATCHED) {
        a11y.eventsFor(displayId).collect { e ->
            // 0x3d8780: 悬停 / 触摸探索 / a11y 焦点 / 手势检测 / 触摸交互这类事件不计入
            if (e.eventType and 0x3d8780 == 0) clock.mark()
        }
    }
    try {
        block(clock)
    } finally {
        // coroutineScope waits for its children, so without this cancel it would not return while
        // the collector keeps running.
        job.cancel()
    }
}
