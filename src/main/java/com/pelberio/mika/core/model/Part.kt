package com.pelberio.mika.core.model

/** One block of a [Message]. */
sealed class Part {
    data class Text(val text: String) : Part()

    /** Reasoning. [opaque] is the provider's own tag or signature, echoed back only to it. */
    data class Thinking(val text: String, val opaque: String? = null) : Part()

    /** An image, base64; [screenshotId] names the saved screen it came from, when it did. */
    data class Image(val pngBase64: String, val mime: String = "image/png", val screenshotId: Int? = null) : Part()

    /** A tool call; [opaque] is a provider signature that must travel back with it. */
    data class ToolCall(val id: String, val name: String, val argsJson: String, val opaque: String? = null) : Part()

    data class ToolResult(
        val callId: String,
        val content: String,
        val isError: Boolean = false,
        val tags: List<String> = emptyList(),
    ) : Part()
}
