/*
 * Hides each locally pending user message once a new server row with the same text arrives, and
 * otherwise appends it as a "local:" row.
 */
package com.pelberio.mika.bridge

object PhoneOverlayTimeline {
    fun outstanding(server: List<OverlayChatRow>, local: List<OverlayLocalRow>): List<OverlayLocalRow> {
        val consumed = mutableSetOf<String>()
        // Each server row can consume only one pending row, so two pending "hi" and one new server
        // "hi" leaves one outstanding.
        return local.filterNot { pending ->
            val match = server.firstOrNull {
                it.who == "user" &&
                    it.text == pending.text &&
                    it.key !in pending.baseline &&
                    it.key !in consumed
            } ?: return@filterNot false
            consumed += match.key
            true
        }
    }

    fun visible(server: List<OverlayChatRow>, local: List<OverlayLocalRow>): List<OverlayChatRow> =
        server + outstanding(server, local).map {
            OverlayChatRow("local:${it.id}", "user", it.text)
        }
}
