package com.pelberio.mika.core.memory

/**
 * A search over memory items: the query and each item (content and keywords) are cut into words
 * (Latin words and single CJK characters plus CJK pairs); an item scores by the query terms it
 * holds, keywords weighing double. Only active items are searched.
 */
class MemoryIndex(items: List<MemoryItem>) {
    private val entries = items.filter { it.status == MemoryStatus.active }.map { item ->
        Triple(item, terms(item.content), item.keywords.flatMap(::terms).toSet())
    }

    /** The best [k] items with their scores, best first; items that share no term are left out. */
    fun search(query: String, k: Int = 8): List<Pair<MemoryItem, Double>> {
        val q = terms(query)
        if (q.isEmpty()) return emptyList()
        return entries.mapNotNull { (item, words, keys) ->
            var score = 0.0
            for (t in q) {
                if (t in words) score += weight(t)
                if (t in keys) score += 2 * weight(t)
            }
            if (score > 0) item to score / q.size else null
        }.sortedByDescending { it.second }.take(k)
    }

    companion object {
        private fun weight(t: String) = if (t.length > 1) 1.0 else 0.5

        private fun cjk(c: Char) = Character.UnicodeScript.of(c.code).let {
            it == Character.UnicodeScript.HAN || it == Character.UnicodeScript.HIRAGANA ||
                it == Character.UnicodeScript.KATAKANA || it == Character.UnicodeScript.HANGUL
        }

        fun terms(text: String): Set<String> {
            val out = LinkedHashSet<String>()
            val word = StringBuilder()
            var prev: Char? = null
            for (c in text.lowercase()) {
                when {
                    cjk(c) -> {
                        if (word.isNotEmpty()) { out += word.toString(); word.clear() }
                        out += c.toString()
                        prev?.let { out += "$it$c" }
                        prev = c
                    }
                    c.isLetterOrDigit() -> { word.append(c); prev = null }
                    else -> {
                        if (word.isNotEmpty()) { out += word.toString(); word.clear() }
                        prev = null
                    }
                }
            }
            if (word.isNotEmpty()) out += word.toString()
            return out
        }
    }
}
