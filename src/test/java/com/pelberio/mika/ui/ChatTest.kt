package com.pelberio.mika.ui

import android.Manifest
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.ui.Ui.click
import com.pelberio.mika.ui.Ui.has
import com.pelberio.mika.ui.Ui.s
import com.pelberio.mika.ui.Ui.see
import com.pelberio.mika.ui.Ui.textOf
import com.pelberio.mika.ui.Ui.type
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

/** The chat: a task sent goes to the task service; a finished turn's long-press menu branches; the drawer's conversations; hold-to-talk. */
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
        click("exchange-goal", long = true)
        click("message-menu-branch-retry") // the turn's text back in the composer, in a branch above it
        Ui.until(5000, "the retry branch") { "make a shopping list" in textOf("chat-input") }
        assertFalse(has("exchange-goal"))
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
    fun holdToTalkListensWhileHeld() {
        shadowOf(Ui.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Ui.mika()
        see("chat-mic")
        Ui.press("chat-mic", 800) { assertTrue("listening while held", has("voice-listen") || has("voice-bar")) }
        Ui.until(3000, "the listen card to close") { !has("voice-listen") }
    }
}
