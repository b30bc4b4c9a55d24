package com.pelberio.mika.core.agent

/** What a conversation's stored turns say about themselves. */
object Conversation {
    /** Why a cancelled turn stopped: the stop summary written for it, else its recorded outcome; null when neither says anything. */
    fun stopSummary(t: Turn): String? =
        t.note?.takeIf { it.isNotBlank() } ?: t.outcome.takeIf { it.isNotBlank() }
}
