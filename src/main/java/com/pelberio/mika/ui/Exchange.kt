package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.task.SteerNote

/**
 * One round of the conversation. Only goal, rows, status and live are required; every other field
 * defaults to empty, null, false or 0, so callers can build a round from those four and fill in
 * the rest with copy(). Equality compares every field.
 */
data class Exchange(
    val goal: String,
    val rows: List<StepRow>,
    val status: ExchangeStatus,
    val live: Boolean,
    val runId: String? = null,
    /** 在等模型、还没有可显示的进展。 */
    val pendingWaiting: Boolean = false,
    /** 正在进行、尚未落成步骤的动作。 */
    val pendingActivity: RunEvent.Activity? = null,
    /** 为何还没开始（例如在等上一个任务）。 */
    val waitingReason: String? = null,
    /** 这一轮回复的草稿。 */
    val draft: String? = null,
    val memoryNotes: List<MemoryNote> = emptyList(),
    val usedMemory: List<String> = emptyList(),      // 这轮参考的记忆
    val skillNotes: List<SkillNote> = emptyList(),
    val files: List<SharedFile> = emptyList(),          // 这轮分享的文件
    val startedAt: Long = 0L,                        // 这一轮开始的时间
    val elapsed: Long? = null,                        // 做完用了多久
    val activities: List<RunEvent.Activity> = emptyList(), // 这一轮的工具活动
    val notes: Map<Int, String> = emptyMap(),         // 按步骤 id 的执行 notes
    val pendingText: String = "",                      // 这一轮进行中的那行文字
    val steers: List<SteerNote> = emptyList(),         // 进行中追加的每一句
    val keptPage: String? = null,                     // 跑完的预览页 id
    val keptPageClosed: String? = null,               // 预览关闭后的页 id
    /** 这一轮的动作，按步序号分组。 */
    val actions: Map<Int, List<com.pelberio.mika.ui.StepAction>> = emptyMap(),
)
