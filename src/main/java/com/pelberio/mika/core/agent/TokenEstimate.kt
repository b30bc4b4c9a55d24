package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part

/**
 * Rough token count without a tokenizer: ASCII runs count about four characters a token, other
 * characters (CJK and the like) one token each. Images count a fixed amount.
 */
object TokenEstimate {
    /** Tokens counted for one image part. */
    const val IMAGE_TOKENS = 1_000
    /** Tokens added per message for its role and framing. */
    private const val MESSAGE_OVERHEAD = 4

    fun of(text: String): Int {
        var ascii = 0
        var other = 0
        for (c in text) if (c.code < 128) ascii++ else other++
        return (ascii + 3) / 4 + other
    }

    fun of(messages: List<Message>): Int = messages.sumOf { of(it) }

    fun of(message: Message): Int = MESSAGE_OVERHEAD + message.parts.sumOf { p ->
        when (p) {
            is Part.Text -> of(p.text)
            is Part.Thinking -> of(p.text)
            is Part.Image -> IMAGE_TOKENS
            is Part.ToolCall -> of(p.name) + of(p.argsJson)
            is Part.ToolResult -> of(p.content)
        }
    }

    /**
     * The observed actual/estimated ratio, smoothed with the previous one; a zero estimate leaves
     * the old value.
     */
    fun calibrated(observed: Double?, estimated: Int, actual: Int): Double? {
        if (estimated <= 0 || actual <= 0) return observed
        val ratio = actual.toDouble() / estimated
        return if (observed == null) ratio else (observed + ratio) / 2
    }
}
