package com.pelberio.mika.ui

import com.pelberio.mika.core.memory.MemoryNote

/** Rejects [note] on run [runId]: undoes its write if possible, otherwise forgets its pending
 *  entry, then removes the note from the exchange. */
internal class RejectNote(
    private val note: MemoryNote,
    private val model: ChatViewModel,
    private val runId: String,
) {
    suspend operator fun invoke() {
        // Counts as undone only when undo returns true; no token or no learning gives false.
        val undone = note.undoToken?.let { model.learning?.undo(it) } == true
        if (!undone) {
            // Not undone: forget the pending entry instead.
            note.pendingId?.let { model.learning?.forget(it) }
        }
        // The note is removed even if neither undo nor forget ran.
        model.editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
    }
}
