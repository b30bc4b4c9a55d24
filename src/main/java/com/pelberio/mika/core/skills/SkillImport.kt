package com.pelberio.mika.core.skills

import com.pelberio.mika.core.knowledge.FrontMatter

/** A personal skill in the form another phone can import: its front matter cut to the shared fields, and its body. */
object SkillImport {
    /** The front-matter fields that travel with a shared skill. */
    private val SHARED = listOf("name", "display", "description", "aliases", "apps", "sites", "domains")

    fun shareable(markdown: String): String {
        val (meta, body) = FrontMatter.parse(markdown)
        if (meta.isEmpty()) return markdown.trim() + "\n"
        val head = SHARED.mapNotNull { k ->
            when (val v = meta[k]) {
                is List<*> -> v.filterIsInstance<String>().takeIf { it.isNotEmpty() }?.let { "$k: [${it.joinToString(", ")}]" }
                null -> null
                else -> "$k: $v"
            }
        }
        return (listOf("---") + head + listOf("---", "", body.trim())).joinToString("\n") + "\n"
    }
}
