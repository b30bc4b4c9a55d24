package com.pelberio.mika.core.model

/**
 * What a configured model can do. [triggerTokens] is the user's compaction trigger for this
 * model (null leaves it to the context limits); [maxImages] caps the images one request carries.
 */
data class Capabilities(
    val toolCalls: Boolean,
    val vision: Boolean,
    val contextTokens: Int,
    val reasoning: Boolean,
    val groundingVerified: Boolean = false,
    val promptCaching: PromptCaching = PromptCaching.Implicit,
    val triggerTokens: Int? = null,
    val maxImages: Int = Int.MAX_VALUE,
) {
    /** The compaction trigger handed to the context compressor. */
    val compactionTriggerTokens: Int? get() = triggerTokens
}
