package com.pelberio.mika.core.model

/** Token counts of one reply, as the provider reported them. */
data class Usage(
    val inputTokens: Int,
    val outputTokens: Int,
    val cachedInputTokens: Int = 0,
    val reasoningTokens: Int = 0,
)
