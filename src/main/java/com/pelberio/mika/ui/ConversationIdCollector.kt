package com.pelberio.mika.ui

import kotlinx.coroutines.flow.FlowCollector

/** Passes on the conversation id of each [ChatUi]. */
class ConversationIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<ChatUi> {
    override suspend fun emit(value: ChatUi) {
        // Repeated ids are not filtered; each ChatUi yields exactly one emission.
        downstream.emit(value.conversationId)
    }
}
