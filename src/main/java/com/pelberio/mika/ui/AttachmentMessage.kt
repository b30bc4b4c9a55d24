package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.AttachmentLines

/** A sent message read back: its words and the files [AttachmentLines] listed after them. */
object AttachmentMessage {
    private val FILE = Regex("(?m)^\\[\\[file:([^\\]|]*)(?:\\|[^\\]]*)?]]$")

    data class Parsed(val words: String, val files: List<String>) {
        val hasAttachments: Boolean get() = files.isNotEmpty()
    }

    fun parse(text: String): Parsed =
        Parsed(AttachmentLines.words(text), FILE.findAll(text).map { it.groupValues[1] }.toList())

    /** The words alone. */
    fun plain(text: String): String = parse(text).words
}
