package com.pelberio.mika.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a flow of [ChatUi] to its conversation ids. */
class ConversationIdFlow(
    private val upstream: Flow<ChatUi>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts its own upstream collection; nothing is shared or buffered here.
        upstream.collect(ConversationIdCollector(collector))
    }
}
