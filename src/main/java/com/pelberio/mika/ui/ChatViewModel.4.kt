package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.skills.SkillNote
import com.pelberio.mika.memory.RunNotes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Wires UI gestures to the chat state, and to the learning actions for a run's
 * memory and skill notes.
 */
class ChatViewModel(
    private val scope: CoroutineScope,
    private val actions: TaskActions,
    private val learning: LearningActions?,
    private val memoryItems: StateFlow<List<MemoryItem>>,
) {

    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    /** Index of the exchange being streamed into; negative when none is live. */
    private var liveIndex = -1

    fun undoNote(runId: String, note: MemoryNote) {
        val token = note.undoToken ?: return
        scope.launch {
            val ok = learning?.undo(token) ?: false
            // On success the note disappears; otherwise it stays but loses its undoToken, so undo
            // is not offered again. Without learning, ok is false.
            editNotes(runId) { ex -> ex.copy(memoryNotes = if (ok) ex.memoryNotes - note else ex.memoryNotes.map { if (it == note) it.copy(undoToken = null) else it }) }
        }
    }

    fun approveNote(runId: String, note: MemoryNote) {
        val id = note.pendingId ?: return
        scope.launch {
            learning?.approve(id)
            // The note is dropped whatever approve does, even when learning is null.
            editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
        }
    }

    fun rejectNote(runId: String, note: MemoryNote) {
        scope.launch {
            // A pending note is rejected by its id; the strengthened undo only applies when none
            // is pending.
            if (note.pendingId != null) learning?.reject(note.pendingId)
            // rejecting a strengthened note undoes the change it made.
            else if (note.strengthened && note.undoToken != null) learning?.undo(note.undoToken)
            editNotes(runId) { ex -> ex.copy(memoryNotes = ex.memoryNotes - note) }
        }
    }

    /** Resolve citation ids into what was remembered, for expand-to-read; dropped if since deleted. */
    fun usedMemoryTexts(ids: List<String>): List<String> {
        val byId = memoryItems.value.associateBy { it.id }
        // Order follows ids; ids with no current item yield nothing, so the result can be shorter.
        return ids.mapNotNull { byId[it]?.content }
    }

    fun viewSkill(note: SkillNote) {
        val slug = note.draftId ?: return
        learning?.viewSkill(slug)
    }

    /** Restores a suspended skill, then drops its note from the run. */
    fun restoreSkill(runId: String, note: SkillNote) {
        val slug = note.suspended ?: return
        scope.launch {
            learning?.restoreSkill(slug)
            editNotes(runId) { ex -> ex.copy(skillNotes = ex.skillNotes - note) }
        }
    }

    /** Deletes a suspended skill, then drops its note from the run. */
    fun deleteSkill(runId: String, note: SkillNote) {
        val slug = note.suspended ?: return
        scope.launch {
            learning?.deleteSkill(slug)
            editNotes(runId) { ex -> ex.copy(skillNotes = ex.skillNotes - note) }
        }
    }

    /** Swap one Exchange's note lists, rebuilding the immutable list so Compose diffs, then save it. */
    private suspend fun editNotes(runId: String, change: (Exchange) -> Exchange) {
        // update may rerun the lambda on contention, so saved holds the last run; it stays null
        // when no exchange has this runId.
        var saved: Exchange? = null
        _ui.update { s ->
            s.copy(exchanges = s.exchanges.map { ex ->
                if (ex.runId == runId) change(ex).also { saved = it } else ex
            })
        }
        val ex = saved ?: return
        // With no conversation id the UI still changes but nothing is saved.
        val convId = _ui.value.conversationId ?: return
        learning?.save(RunNotes(convId, runId, ex.memoryNotes, ex.usedMemory, ex.skillNotes))
    }

    /** Attaches the files the reply shared to the live exchange. */
    private fun onSharedFiles(files: List<SharedFile>) {
        if (liveIndex < 0) return
        _ui.update { s ->
            val ex = s.exchanges.toMutableList()
            // liveIndex can outlast a replaced exchanges list, so bounds are checked before
            // writing.
            if (liveIndex in ex.indices) ex[liveIndex] = ex[liveIndex].copy(sharedFiles = files)
            s.copy(exchanges = ex)
        }
    }

    /** Attaching is allowed only when enabled, idle and not importing. */
    private fun canAttach(ui: ChatUi) = ui.attachEnabled && ui.composer == ComposerMode.Idle && !ui.importing
}
