package com.pelberio.mika.core.knowledge

/** A guide file as read for the model, or why it could not be. */
sealed class GuideView {
    data class Found(
        val info: GuideInfo,
        val path: String,
        val content: String,
        val truncated: Boolean,
        val totalChars: Int,
    ) : GuideView()

    data class Failed(val code: String, val message: String) : GuideView()
}
