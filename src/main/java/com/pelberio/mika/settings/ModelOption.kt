package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities

/** 模型目录项：id + 能力，以及各项能力是否已知。 */
data class ModelOption(
    val id: String,
    val capabilities: Capabilities,
    val toolCallsKnown: Boolean,
    val visionKnown: Boolean,
    val contextKnown: Boolean,
    val displayName: String = "",
    val chat: Boolean? = null,
    val typed: Boolean = false,
    /** 模型级"用作视觉模型"的用户覆盖：null（默认）= 未设置；true/false = 用户指定。 */
    val visionByUser: Boolean? = null,
    /**
     * By default only the toolCalls capability decides main-model eligibility; toolCallsKnown is
     * not consulted. Saved-only and typed models are given it explicitly.
     */
    val canBeMain: Boolean = capabilities.toolCalls,
) {
    val canSee get() = capabilities.vision
}
