package com.pelberio.mika.chat

import com.pelberio.mika.core.agent.Turn
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules under conversations: deletion's order and tolerance, the all-or-nothing inbox copy, damaged threads. */
class ConversationRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun deletingARunningConversationCancelsItWaitsForItAndGoesOnPastFailingSchedulesAndWorkspace() = runBlocking {
        val store = ConversationStore(tmp.newFolder("threads"))
        store.append("c1", Turn("remind me", "done", "ok"))
        val active = MutableStateFlow(listOf("c1"))
        val removed = mutableListOf<String>()
        val deleter = ConversationDeleter(
            store, active,
            cancelTasks = { id -> active.value = active.value - id },
            schedulesOf = { listOf("t1", "t2") },
            removeSchedule = { if (it == "t1") throw IllegalStateException("alarm gone") else removed += it },
            deleteWorkspace = { throw IOException("workspace busy") },
            stopWaitMs = 2_000,
        )
        assertEquals(DeleteImpact(isRunning = true, schedules = 2), deleter.impact("c1"))
        deleter.delete("c1")
        assertEquals(listOf("t2"), removed)
        assertTrue(active.value.isEmpty())
        assertTrue(store.list().isEmpty())
    }

    @Test
    fun aBranchInboxCopySkipsLinksIsAllOrNothingUnderItsCapAndNeverOverwrites() {
        val source = tmp.newFolder("source")
        File(source, "inbox/sub").mkdirs()
        File(source, "inbox/a.txt").writeText("0123456789")
        File(source, "inbox/sub/b.txt").writeText("0123456789")
        val outside = tmp.newFile("secret.txt").apply { writeText("keep out") }
        Files.createSymbolicLink(File(source, "inbox/link.txt").toPath(), outside.toPath())

        val whole = tmp.newFolder("whole")
        assertEquals(BranchCopyResult(copied = 2, skipped = 1), copyInboxTree(source, whole, 100))
        assertEquals("0123456789", File(whole, "inbox/sub/b.txt").readText())
        assertFalse(File(whole, "inbox/link.txt").exists())

        val capped = tmp.newFolder("capped")
        assertEquals(BranchCopyResult(0, truncated = true), copyInboxTree(source, capped, 15))
        assertEquals(emptyList<String>(), capped.list()!!.toList())

        assertEquals(BranchCopyResult(0, 1), copyInboxTree(source, whole, 100))
        assertEquals(2, File(whole, "inbox").walk().count { it.isFile })
    }

    @Test
    fun aDamagedThreadIsSetAsideOnTheNextTurnAndCannotBeBranched() {
        val dir = tmp.newFolder("threads")
        val store = ConversationStore(dir)
        store.append("c1", Turn("first", "done", "ok"))
        File(dir, "c1.json").writeText("{not json")
        assertFalse(store.branch("c1", "c2", 0))
        store.append("c1", Turn("second", "done", "ok"))
        assertEquals(listOf("second"), store.turns("c1").map { it.userText })
        assertEquals(1, dir.list()!!.count { it.startsWith("c1.json.corrupt-") })
    }
}
