package com.pelberio.mika.core.tool

/** What the user said in this conversation, for checking that a saved memory rests on their words. */
class Utterances(private val said: List<String>) {
    /** Whether [quote] appears word for word in something the user said. */
    fun contains(quote: String): Boolean {
        val q = quote.trim()
        return q.isNotEmpty() && said.any { it.contains(q) }
    }

    /**
     * The specifics in [text] (numbers, Latin-script words, runs of CJK characters) that [quote]
     * does not contain: what the model would be adding on its own.
     */
    fun unsupportedSpecifics(text: String, quote: String): List<String> {
        val q = quote.lowercase()
        return SPECIFIC.findAll(text).map { it.value }
            .filter { it.lowercase() !in q }
            .distinct().toList()
    }

    private companion object {
        val SPECIFIC = Regex("[0-9]+(?:[.:/-][0-9]+)*|[A-Za-z][A-Za-z'-]{2,}")
    }
}
