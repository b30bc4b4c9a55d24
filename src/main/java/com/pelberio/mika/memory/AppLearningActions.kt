package com.pelberio.mika.memory

import android.content.Context
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.ui.LearningActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Actions behind the chat learning UI. Every verb is a thin delegate
 * to [MemoryRuntime.store] or [MemoryRuntime.skills], run on the IO
 * dispatcher.
 */
class AppLearningActions(
    private val context: Context,
    private val memory: MemoryRuntime,
) : LearningActions {
    /**
     * These are getters, so every use calls memory.store() or memory.skills() again; nothing is
     * cached here.
     */
    private val store get() = memory.store()
    private val skills get() = memory.skills()

    /**
     * The block runs inside the withContext lambda, which is why it is crossinline and cannot
     * return from the calling verb.
     */
    private suspend inline fun <T> io(crossinline block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    override suspend fun undo(token: String): Boolean = io { store.undo(token) }

    override suspend fun approve(pendingId: String): Boolean =
        io { store.approve(pendingId) }

    /**
     * Only the success flag of the result reaches the caller; any error is dropped.
     */
    override suspend fun forget(memoryId: String): Boolean =
        io { store.forget(memoryId).isSuccess }

    /**
     * Not suspending and does no IO. It only posts an open request.
     */
    override fun viewSkill(draftId: String) {
        memory.requestOpen(MemoryOpen(draftId = draftId))
    }

    override suspend fun restoreSkill(name: String) {
        io {
            skills.update(name) { file ->
                // Keep every field except the status, and reset the seventh (a list) to empty.
                file.copy(
                    file.component1(),
                    file.component2(),
                    file.restoredStatus(),
                    file.component4(),
                    file.component5(),
                    file.component6(),
                    emptyList(),
                )
            }
        }
    }

    override suspend fun deleteSkill(name: String) {
        io { skills.remove(name) }
    }

    override suspend fun save(notes: RunNotes) {
        // In-memory swap first so the UI updates immediately.
        memory.publish(notes)
        io {
            // Persist the edited notes onto the stored turn; a failure here is ignored.
            runCatching {
                // The turn is found by conversationId and runId. Only the three note fields
                // change, and the turn's other fields are kept.
                ConversationStore.shared(context).updateTurn(
                    notes.conversationId,
                    notes.runId,
                ) { turn ->
                    turn.copy(
                        memoryNotes = notes.memoryNotes,
                        usedMemory = notes.usedMemory,
                        skillNotes = notes.skillNotes,
                    )
                }
            }
        }
    }
}
