package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.chat.ConversationStore

/**
 * Saves the summary of a stopped run as the note of its turn. A storage failure is
 * only logged.
 */
internal suspend fun saveStopSummary(
    store: ConversationStore,
    run: TaskRun,
    runId: String,
    text: String,
) = runCatching {
    // Only the turn's note changes; the rest of the turn is kept through copy.
    store.updateTurn(run.conversationId, runId) { turn ->
        turn.copy(note = text)
    }
}.onFailure { Log.w("MikaTask", "could not save stop summary", it) }
