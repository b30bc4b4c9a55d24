package com.pelberio.mika.core.cap.web

/**
 * A message sent about a web page: a first block `[[page:<url>]]` with the page's title and the
 * text selected on it, before the words typed.
 */
object AttachedPage {
    data class Page(val url: String, val title: String?, val selection: String?)

    data class Parsed(val page: Page?, val words: String)

    private val BLOCK = Regex("^\\[\\[page:([^\\]\\n]*)]]\\n(?:title: ([^\\n]*)\\n)?(?:selection: ([\\s\\S]*?)\\n)?\\[\\[/page]]\\n?")

    fun parse(text: String): Parsed {
        val m = BLOCK.find(text) ?: return Parsed(null, text)
        val page = Page(m.groupValues[1], m.groupValues[2].ifEmpty { null }, m.groupValues[3].ifEmpty { null })
        return Parsed(page, text.substring(m.range.last + 1))
    }

    fun words(text: String): String = parse(text).words
}
