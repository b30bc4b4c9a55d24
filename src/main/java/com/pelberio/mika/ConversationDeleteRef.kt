package com.pelberio.mika

import com.pelberio.mika.chat.ConversationDeleter

/** Deletes a conversation with everything it owns. */
internal class ConversationDeleteRef(private val deleter: ConversationDeleter) : suspend (String) -> Unit {
    /**
     * Suspends until the deleter has removed the conversation and what it owns.
     */
    override suspend operator fun invoke(conversationId: String) = deleter.delete(conversationId)
}
