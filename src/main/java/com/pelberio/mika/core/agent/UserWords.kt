package com.pelberio.mika.core.agent

import com.pelberio.mika.core.tool.ToolDispatcher

/**
 * What a chat message carries as its words.
 */
object UserWords {
    /**
     * The typed chat words, with a quote and the attachment lines flattened into plain words.
     */
    fun typed(text: String, tools: ToolDispatcher): String =
        AttachmentLines.words(QuoteMessage.words(tools.userWords(text)))

    /**
     * The words the user said this turn: a quote of the user's own message, if any, followed by
     * the typed words. Quotes of other senders' messages are left out.
     */
    fun said(text: String, tools: ToolDispatcher): String {
        // The quote is parsed from the raw user words, so the sender check sees the quote before
        // it is flattened into plain text.
        val quote = QuoteMessage.parse(tools.userWords(text)).quote
        val own = quote?.takeIf { it.from == QuoteMessage.From.You }?.text
        // The own quote comes before the typed words. Blank parts are dropped, so two blank parts
        // give an empty string.
        return listOfNotNull(own, typed(text, tools)).filter(String::isNotBlank).joinToString("\n")
    }
}
