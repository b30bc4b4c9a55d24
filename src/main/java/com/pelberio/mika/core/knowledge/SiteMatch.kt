package com.pelberio.mika.core.knowledge

/** Picks the site guides whose domains match a host: an exact domain first, then the longest parent domain. */
object SiteMatch {
    fun <T> best(host: String, rows: List<T>, domainsOf: (T) -> List<String>): List<T> {
        val h = host.lowercase().trimEnd('.').removePrefix("www.")
        if (h.isEmpty()) return emptyList()
        return rows.mapNotNull { row ->
            val score = domainsOf(row).maxOfOrNull { d ->
                val domain = d.lowercase().trimEnd('.').removePrefix("www.")
                when {
                    domain.isEmpty() -> 0
                    h == domain -> 1000 + domain.length
                    h.endsWith(".$domain") -> domain.length
                    else -> 0
                }
            } ?: 0
            if (score > 0) row to score else null
        }.sortedByDescending { it.second }.map { it.first }
    }
}
