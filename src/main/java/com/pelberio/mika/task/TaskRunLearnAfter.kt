package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.memory.RunNotes

/**
 * Saves the run's memory notes, used memory and skill notes onto its turn. A failure is only logged
 * and handed back as the result.
 */
internal suspend fun learnAfter(
    conversations: ConversationStore,
    run: TaskRun,
    runId: String,
    notes: RunNotes,
): Result<Unit> = runCatching {
    // Only the three note fields are replaced; copy keeps every other field of the existing turn.
    conversations.updateTurn(run.conversationId, runId) { old ->
        old.copy(memoryNotes = notes.memoryNotes, usedMemory = notes.usedMemory, skillNotes = notes.skillNotes)
    }
}.onFailure { Log.w("MikaTask", "could not save memory notes", it) }
