package com.pelberio.mika.ui

import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.settings.MemorySwitches

/**
 * Immutable memory screen state whose defaults form the empty start; update via copy so
 * pendingCount is always derived from current lists.
 */
data class MemoryUi(
    val segment: Segment = Segment.Memories,
    val query: String = "",
    val pending: List<Row> = emptyList(),
    val rows: List<Row> = emptyList(),
    val brokenNotice: String? = null,
    val switches: MemorySwitches = MemorySwitches(),
    val message: String? = null,
    val clearStage: Int = 0,
    val skills: SkillsUi = SkillsUi(),
) {
    // 待确认 = 待定记忆 + 技能草稿 + 处于草稿阶段的应用经验
    val pendingCount: Int
        get() = pending.size + skills.drafts.size +
            skills.appKnowledge.count { it.stage == AppKnowledgeStage.Draft }
}

/** The memory screen's tabs, in the order the segmented control shows them. */
enum class Segment { Memories, Skills, Pending }
