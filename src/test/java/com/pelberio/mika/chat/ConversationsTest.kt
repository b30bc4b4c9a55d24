package com.pelberio.mika.chat

import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.NoteKind
import com.pelberio.mika.mikaApp
import com.pelberio.mika.offMain
import com.pelberio.mika.until
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Conversations: stored, renamed, pinned, branched from and before a turn with shared files, notes reviewed, deleted. */
@RunWith(RobolectricTestRunner::class)
class ConversationsTest {
    @Test
    fun storeRenamePinBranchReviewANoteAndDeleteWithItsImpact() {
        val app = mikaApp()
        val store = app.conversations
        val id = store.newConversation()
        val workspace = SandboxDirs(app).workspace(id)
        File(workspace, "inbox").apply { mkdirs() }.resolve("menu.txt").writeText("noodles")
        val pending = app.memory.store().putPending(MemoryKind.preference, "No coriander", listOf("coriander"), MemorySource("user_said", "no coriander")).getOrThrow()
        val note = MemoryNote(NoteKind.pending, pending.item.id, pendingId = pending.item.id)
        store.append(id, Turn("order lunch", "done", "ok", runId = "r1", memoryNotes = listOf(note)), listOf(SharedFile("menu.txt", 7, "/workspace/inbox/menu.txt", "content://menu")))
        store.append(id, Turn("and dinner", "done", "ok", runId = "r2"))

        val chat = app.chat
        chat.openConversation(id)
        chat.renameConversation(id, "Meals")
        chat.setPinned(id, true)
        val row = store.list().first { it.id == id }
        assertEquals("Meals", row.title)
        assertNotNull(row.pinnedAt)
        assertEquals(listOf("menu.txt"), store.records(id)[0].second.map { it.name })

        // Reviewing the run's memory note: rejecting it drops the pending memory and the note on the stored turn.
        chat.rejectNote("r1", note)
        until(what = "the rejected note") { store.turns(id)[0].memoryNotes.isEmpty() }
        assertFalse(app.memory.store().items.value.any { it.id == pending.item.id })

        val from = offMain { chat.branchFrom(0) }!!
        assertEquals(listOf("order lunch"), store.turns(from).map { it.userText })
        assertEquals(1, chat.branchCopy.value?.copied)
        assertEquals("noodles", File(SandboxDirs(app).workspace(from), "inbox/menu.txt").readText())
        assertEquals(BranchOrigin(id, 0, true, store.branchOrigin(from)!!.at), store.branchOrigin(from))

        chat.openConversation(id)
        val before = offMain { chat.branchBefore(1) }!!
        assertEquals(listOf("order lunch"), store.turns(before.conversationId).map { it.userText })
        assertEquals("and dinner", before.message)

        assertEquals(DeleteImpact(isRunning = false, schedules = 0), chat.deleteImpact(id))
        chat.deleteConversation(id)
        until(what = "the deletion") { store.list().none { it.id == id } && !workspace.exists() }
        assertEquals(2, store.list().size)
    }
}
