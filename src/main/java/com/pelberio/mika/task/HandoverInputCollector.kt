/*
 * Forwards each accessibility event to the activity counter as plain fields: a constant 0, then
 * package name, event type, class name and event time.
 */
package com.pelberio.mika.task

import android.view.accessibility.AccessibilityEvent
import com.pelberio.mika.takeover.HandoverActivityCounter
import kotlinx.coroutines.flow.FlowCollector

/** 接管期间把无障碍事件转交给活动计数器。 */
internal class HandoverInputCollector(
    private val counter: HandoverActivityCounter,
) : FlowCollector<AccessibilityEvent> {
    /**
     * When the event has no source node, the pair's second value is null.
     */
    override suspend fun emit(
        value: AccessibilityEvent,
    ) {
        // 最后一项以窗口 id 与源节点哈希标识事件来源。
        counter.onEvent(
            0,
            value.packageName,
            value.eventType,
            value.className,
            value.eventTime,
            value.windowId to value.source?.hashCode(),
        )
    }
}
