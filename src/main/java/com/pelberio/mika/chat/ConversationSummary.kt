package com.pelberio.mika.chat

/**
 * Optional fields default to null: unpinned, no page origin, not a branch.
 */
data class ConversationSummary(
    val id: String,
    val title: String,
    val updatedAt: Long,
    // 置顶时刻,null = 未置顶
    val pinnedAt: Long? = null,
    // 页面来源;null = 无
    val page: PageOrigin? = null,
    // 分支会话标识;null = 非分支
    val branchOf: BranchOrigin? = null,
)
