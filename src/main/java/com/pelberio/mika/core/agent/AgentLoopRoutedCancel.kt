package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ModelReply

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

/** Cancels the pending generation and waits for it to finish; yields no reply. */
private suspend fun cancelPending(
    pending: Deferred<Pair<ModelReply, ChatModel>>,
): Pair<ModelReply, ChatModel>? {
    // Waits for cancellation to complete, so the generation has stopped before null returns.
    pending.cancelAndJoin()
    return null
}
