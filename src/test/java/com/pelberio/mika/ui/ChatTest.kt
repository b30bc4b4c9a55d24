package com.pelberio.mika.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskRunSupport
import com.pelberio.mika.ui.Ui.click
import com.pelberio.mika.ui.Ui.has
import com.pelberio.mika.ui.Ui.s
import com.pelberio.mika.ui.Ui.see
import com.pelberio.mika.ui.Ui.textOf
import com.pelberio.mika.ui.Ui.type
import com.pelberio.mika.ui.viewer.FileViewerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.llm.ModelStubServer

/**
 * The chat: a task sent goes to the task service; a finished turn's long-press menu branches and quotes; picked files go
 * with the task; a steer is withdrawn or edited; an ended run's turn shows once; a run's window shows as the chat opens;
 * a turn's file opens in the viewer; the drawer's conversations; hold-to-talk.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class ChatTest {
    @get:Rule val close = Ui.Close()

    @Test
    fun aTaskSentHereIsHandedToThePersonaChat() {
        ModelStubServer(Ui.KEY).use { llm ->
            Ui.mika(llm, screen = true)
            type("chat-input", "what time is it")
            click("chat-send")
            see("exchange-goal")
            // TaskService begins no run for a plain start: it opens the persona chat of the Java app.
            Ui.until(5000, "the persona chat") { shadowOf(Ui.app).peekNextStartedActivity() != null }
            val next = shadowOf(Ui.app).nextStartedActivity
            assertEquals("cn.ka587.xingling.MainActivity", next.component?.className)
            assertEquals("chat", next.getStringExtra("native_tab"))
            assertTrue(llm.received.isEmpty())
        }
    }

    @Test
    fun aFinishedTurnIsBranchedFromItsLongPressMenu() {
        Ui.mika()
        val store = Ui.app.conversations
        val id = store.newConversation()
        store.append(id, Turn("make a shopping list", "milk, bread", "succeeded"))
        Ui.app.chat.openConversation(id)
        see("exchange-answer")
        click("exchange-answer", long = true)
        click("message-menu-branch") // a new conversation holding the turn
        Ui.until(5000, "the branch") { store.list().size == 2 }
        assertEquals(s(R.string.chat_branch_done), ShadowToast.getTextOfLatestToast())
        // The drawer tells the branch from its source by its title.
        assertTrue(store.title(store.list().first { it.id != id }.id)!!.endsWith(s(R.string.chat_branch_title_suffix)))
        click("exchange-goal", long = true)
        click("message-menu-branch-retry") // the turn's text back in the composer, in a branch above it
        Ui.until(5000, "the retry branch") { "make a shopping list" in textOf("chat-input") }
        assertFalse(has("exchange-goal"))
    }

    @Test
    fun aQuotedAnswerRidesTheNextMessage() {
        ModelStubServer(Ui.KEY).use { llm ->
            Ui.mika(llm, screen = true)
            val id = Ui.app.conversations.newConversation()
            Ui.app.conversations.append(id, Turn("make a shopping list", "milk, bread", "succeeded"))
            Ui.app.chat.openConversation(id)
            click("exchange-answer", long = true)
            click("message-menu-quote")
            click("quote-remove")
            assertFalse(has("quote-chip"))
            click("exchange-answer", long = true)
            click("message-menu-quote")
            see("quote-chip")
            type("chat-input", "add eggs")
            click("chat-send")
            see("sent-quote")
            assertTrue(has(s(R.string.chat_quoting_mika, "milk, bread")))
            assertFalse(has("quote-chip") || Ui.texts().any { "[[" in it })
        }
    }

    @Test
    fun pickedFilesTickedInGoWithTheTask() {
        ModelStubServer(Ui.KEY).use { llm ->
            val a = Ui.mika(llm, screen = true)
            val (list, old) = listOf("list.txt", "old.txt").map { Uri.fromFile(File(Ui.app.cacheDir, it).apply { writeText("milk") }) }
            click(s(R.string.chat_attach))
            val pick = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, list).apply { addItem(ClipData.Item(old)) } })
            see("old.txt")
            Ui.tick("old.txt") // left out of this send
            type("chat-input", "shop for these")
            click("chat-send")
            Ui.until(5000, "the task") { Ui.app.chat.ui.value.exchanges.isNotEmpty() }
            val goal = Ui.app.chat.ui.value.exchanges.single().goal
            assertTrue(goal, "shop for these" in goal && "[[file:" in goal && "list.txt" in goal && "old.txt" !in goal)
        }
    }

    @Test
    fun aTurnsFileOpensInTheViewer() {
        Ui.mika()
        val f = File(Ui.app.cacheDir, "report.txt").apply { writeText("all done") }
        val id = Ui.app.conversations.newConversation()
        Ui.app.conversations.append(id, Turn("write a report", "here", "succeeded"), listOf(SharedFile("report.txt", 8, f.path, Uri.fromFile(f).toString())))
        Ui.app.chat.openConversation(id)
        click("report.txt")
        val open = shadowOf(Ui.app).nextStartedActivity
        assertEquals(FileViewerActivity::class.java.name, open.component?.className)
        Ui.start(FileViewerActivity::class.java, open)
        see("all done")
    }

    @Test
    fun drawerConversationsArePinnedRenamedAndDeleted() {
        Ui.mika()
        val store = Ui.app.conversations
        val id = store.newConversation()
        store.append(id, Turn("make a shopping list", "done", "ok"))
        store.rename(id, "Shopping list")
        Ui.app.chat.refresh()
        click(s(R.string.drawer_open))
        see("Shopping list")
        click("Shopping list", long = true)
        click("drawer-menu-pin")
        Ui.until(3000, "pinned") { store.list().first { it.id == id }.pinnedAt != null }
        click("Shopping list", long = true)
        click("drawer-menu-rename")
        type(s(R.string.drawer_rename_title), "Groceries")
        click(s(R.string.save))
        see("Groceries")
        assertEquals("Groceries", store.title(id))
        click("Groceries", long = true)
        click("drawer-menu-delete")
        Ui.until(3000, "deleted") { store.list().none { it.id == id } }
    }

    @Test
    fun aSteerTheRunHasNotReadIsWithdrawnOrTakenBackToEdit() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        // With parallel runs the chat follows the shown run's conversation; this run waits for the confirmation, its steers unread.
        FeatureFlags.get(Ui.app).setSpeed(SpeedFlags(parallelTasks = true))
        val t = TaskRunSupport(stub)
        val run = t.chatOn("request_confirmation 删除这条草稿")
        type("chat-input", "and eggs")
        click("chat-send")
        t.until("the steer") { run.steers.value.isNotEmpty() }
        click("and eggs", long = true)
        click("message-menu-withdraw")
        assertEquals(SteerState.Withdrawn, run.steers.value.single().state)
        click("and eggs", long = true) // withdrawn: nothing more to take back
        assertFalse(has("message-menu-withdraw") || has("message-menu-edit"))
        click("message-menu-copy")
        type("chat-input", "and bread")
        click("chat-send")
        t.until("the second steer") { run.steers.value.size == 2 }
        click("and bread", long = true)
        click("message-menu-edit")
        assertTrue("and bread" in textOf("chat-input"))
        assertEquals(SteerState.Withdrawn, run.steers.value.last().state)
        Ui.app.chat.cancel()
    }

    @Test
    fun aSteerReachesTheRunningRunAndOnceTakenIsNoLongerWithdrawn() = TaskRunSupport.silentModel { t ->
        // Serial mode: the chat takes the conversation of a run started as MCP starts it.
        val run = t.chatOn("check the battery")
        type("chat-input", "and the time")
        click("chat-send")
        // The loop, waiting on the model, takes the steer at once.
        t.until("the steer taken") { Ui.app.chat.ui.value.exchanges.flatMap { it.steers }.singleOrNull()?.state == SteerState.Joined }
        assertEquals(listOf("and the time"), run.joinedSteers())
        click("and the time", long = true)
        assertFalse(has("message-menu-withdraw") || has("message-menu-edit"))
        Ui.app.chat.cancel()
    }

    @Test
    fun anEndedRunsTurnShowsOnceBesideItsSavedTurn() = TaskRunSupport.silentModel { t ->
        val run = t.chatOn("check the battery")
        Ui.app.chat.cancel()
        // The service is no longer busy once the ended run's turn is saved.
        t.until("the run's end") { !Ui.app.chat.busy() && !Ui.app.taskState.busy.value }
        Ui.app.chat.syncSaved(run.conversationId)
        assertEquals(1, Ui.app.chat.ui.value.exchanges.count { it.goal == "check the battery" })
    }

    /** Starts [goal] as MCP starts it and opens the chat on the run; the run's TaskService is this one, which takes steers. */
    private fun TaskRunSupport.chatOn(goal: String): TaskRun {
        val run = mcpRun(goal)
        Ui.mika(screen = true)
        Ui.services = false
        Ui.until(5000, "the run") { Ui.app.chat.busy() }
        return run
    }

    @Test
    fun aRunsWindowShowsOnceTheChatOpens() = TaskRunSupport.silentModel { t ->
        t.mcpRun("check the battery")
        Ui.mika(screen = true)
        see("pip-window")
        Ui.app.chat.cancel()
    }

    @Test
    fun holdToTalkListensWhileHeld() {
        shadowOf(Ui.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Ui.mika()
        see("chat-mic")
        Ui.press("chat-mic", 800) { assertTrue("listening while held", has("voice-listen") || has("voice-bar")) }
        Ui.until(3000, "the listen card to close") { !has("voice-listen") }
    }
}
