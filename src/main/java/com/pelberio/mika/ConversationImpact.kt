package com.pelberio.mika

import com.pelberio.mika.chat.ConversationDeleter
import com.pelberio.mika.chat.DeleteImpact

/** What deleting a conversation would take with it. */
internal class ConversationImpact(private val deleter: ConversationDeleter) : (String) -> DeleteImpact {
    /**
     * A plain function type, so callers can check impact without the deleter.
     */
    override fun invoke(conversationId: String): DeleteImpact = deleter.impact(conversationId)
}
