package com.pelberio.mika.core.agent

/**
 * A message that quotes an earlier one: a block `[[quote:you]]…[[/quote]]` (or `mika`) before the
 * words typed under it.
 */
object QuoteMessage {
    enum class From { You, Mika }

    data class Quote(val from: From, val text: String)

    data class Parsed(val quote: Quote?, val words: String)

    private val BLOCK = Regex("^\\[\\[quote:(you|mika)]]\\n?([\\s\\S]*?)\\n?\\[\\[/quote]]\\n?")

    fun compose(quote: Quote?, words: String): String =
        if (quote == null) words else "[[quote:${quote.from.name.lowercase()}]]\n${quote.text}\n[[/quote]]\n$words"

    fun parse(text: String): Parsed {
        val m = BLOCK.find(text) ?: return Parsed(null, text)
        val from = if (m.groupValues[1] == "mika") From.Mika else From.You
        return Parsed(Quote(from, m.groupValues[2]), text.substring(m.range.last + 1))
    }

    /** The typed words, without the quote block. */
    fun words(text: String): String = parse(text).words
}
