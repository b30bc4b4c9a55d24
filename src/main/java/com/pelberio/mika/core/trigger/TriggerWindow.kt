package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

/**
 * 一次触发窗口的领取记录。
 *
 * 以触发 id 与 due 时间标识“哪个触发点的哪一轮窗口”，并记录领取时间、
 * 间隔任务跳过的中间周期数（`missedIntervals`）、窗口状态与可选原因。
 */
@Serializable
public data class TriggerWindow(
    val triggerId: String,
    val dueAtMs: Long,
    val claimedAtMs: Long,
    val missedIntervals: Long = 0L,
    val state: TriggerWindowState = TriggerWindowState.Claimed,
    val reason: String? = null,
) {
    /**
     * 窗口主键：`triggerId:dueAtMs`。
     */
    public val key: String
        get() = "$triggerId:$dueAtMs"
}
