package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Usage
import kotlin.math.ceil

/**
 * Request size: the last reply that carries real usage is taken as an anchor (its input tokens
 * stood for the whole request before it); the messages after it are estimated on top.
 */
object UsageMeter {
    /** A reply's usage and the fixed overhead (system prompt + tool specs) of the request that made it. */
    data class Anchor(val usage: Usage, val overhead: Int)

    fun estimate(tokens: Int, scale: Double): Int = ceil(tokens * scale).toInt()

    fun of(
        messages: List<Message>,
        overhead: Int,
        scale: Double,
        anchorOf: (Message) -> Anchor? = { null },
    ): Int {
        for (i in messages.indices.reversed()) {
            val anchor = anchorOf(messages[i]) ?: continue
            // The anchor's input covers the messages before it plus its own overhead; the reply
            // and what follows are estimated, and the overhead is swapped for today's.
            val tail = TokenEstimate.of(messages.subList(i, messages.size))
            return maxOf(0, anchor.usage.inputTokens - anchor.overhead) + overhead + estimate(tail, scale)
        }
        return estimate(TokenEstimate.of(messages) + overhead, scale)
    }
}
