package com.pelberio.mika.bridge

/** The name a catalogue entry shows in the server's skill list: its display name, else its id name. */
object CatalogDisplayName {
    private const val MAX = 80

    fun label(display: String?, name: String): String =
        display?.trim()?.takeIf { it.isNotEmpty() }?.take(MAX) ?: name

    /**
     * A personal skill's display name: the `display_name` or `title` of its front matter, else its first
     * heading.
     */
    fun personal(markdown: String, name: String): String {
        val lines = markdown.lineSequence().map(String::trim)
        val front = if (markdown.trimStart().startsWith("---")) {
            lines.drop(1).takeWhile { it != "---" }.firstNotNullOfOrNull { line ->
                val key = line.substringBefore(':').trim()
                if (key == "display_name" || key == "title") line.substringAfter(':').trim().trim('"', '\'') else null
            }
        } else null
        val heading = lines.firstOrNull { it.startsWith("# ") }?.removePrefix("# ")
        return label(front?.takeIf { it.isNotEmpty() } ?: heading, name)
    }
}
