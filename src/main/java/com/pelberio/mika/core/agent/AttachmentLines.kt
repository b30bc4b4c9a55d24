package com.pelberio.mika.core.agent

/** Attached files listed after a message's words, one `[[file:<path>|<size>]]` line each. */
object AttachmentLines {
    private val LINE = Regex("(?m)^\\[\\[file:[^\\]|]*(\\|[^\\]]*)?]]\\n?")

    fun compose(text: String, files: List<Pair<String, String>>): String =
        if (files.isEmpty()) text
        else (listOf(text) + files.map { (path, size) -> "[[file:$path|$size]]" }).joinToString("\n")

    /** The words, without the attachment lines. */
    fun words(text: String): String = LINE.replace(text, "").trimEnd()
}
