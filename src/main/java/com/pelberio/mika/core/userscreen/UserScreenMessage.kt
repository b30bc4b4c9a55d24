package com.pelberio.mika.core.userscreen

/**
 * A user message that carries a shared screen: a first line `[[screen:<id>]]` followed by the
 * user's words.
 */
object UserScreenMessage {
    private val MARK = Regex("^\\[\\[screen:([A-Za-z0-9_-]+)]]\\n?")

    data class Parsed(val id: String?, val words: String) {
        val hasScreen: Boolean get() = id != null
    }

    fun compose(id: String, words: String): String = "[[screen:$id]]\n$words"

    fun parse(text: String): Parsed {
        val m = MARK.find(text) ?: return Parsed(null, text)
        return Parsed(m.groupValues[1], text.substring(m.range.last + 1))
    }

    fun has(text: String): Boolean = MARK.containsMatchIn(text)
}
