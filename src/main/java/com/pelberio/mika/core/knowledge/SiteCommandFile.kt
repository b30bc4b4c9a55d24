package com.pelberio.mika.core.knowledge

/** A command file: its front matter, and the script body after it. */
data class SiteCommandFile(val file: String, val meta: Map<String, Any?>, val body: String) {
    companion object {
        fun parse(file: String, text: String): SiteCommandFile {
            val (meta, body) = FrontMatter.parse(text)
            return SiteCommandFile(file, meta, body)
        }
    }
}
