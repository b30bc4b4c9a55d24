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
        val latin = SPECIFIC.findAll(text).map { it.value }
            .filter { w -> w.lowercase().let { it !in THIRD_PERSON && forms(it).none { f -> f in q } } }
        // The third-person subject aside, a CJK run's characters the quote lacks are what it adds.
        val cjk = CJK.findAll(text.replace(THIRD_PERSON_CJK, " "))
            .flatMap { m -> m.value.map { if (it in quote) ' ' else it }.joinToString("").split(' ') }
            .filter { it.isNotEmpty() }
        return (latin + cjk).distinct().toList()
    }

    /** [w] and the forms the third person gives it (likes, goes, studies, user's): a quote's "like" supports "likes". */
    private fun forms(w: String) =
        listOf(w, w.removeSuffix("'s"), w.removeSuffix("s"), w.removeSuffix("es"), w.replace(Regex("ies$"), "y"))

    private companion object {
        val SPECIFIC = Regex("[0-9]+(?:[.:/-][0-9]+)*|[A-Za-z][A-Za-z'-]{2,}")
        val CJK = Regex("\\p{IsHan}+")

        /** The wording of a memory in the third person, as the memory tool asks for it: not specifics. */
        val THIRD_PERSON = setOf("the", "user", "users", "user's", "they", "them", "their", "she", "her", "his", "him", "has", "does", "doesn't", "isn't", "hasn't")
        val THIRD_PERSON_CJK = Regex("用户的?|[他她]们?的?")
    }
}
