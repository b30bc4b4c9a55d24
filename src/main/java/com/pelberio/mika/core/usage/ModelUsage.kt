package com.pelberio.mika.core.usage

import kotlinx.serialization.Serializable

/** The tokens one model of a provider has spent, over all calls recorded. */
@Serializable
data class ModelUsage(
    val model: String,
    val calls: Long = 0,
    val callsWithoutUsage: Long = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val cachedInputTokens: Long = 0,
    val reasoningTokens: Long = 0,
)
