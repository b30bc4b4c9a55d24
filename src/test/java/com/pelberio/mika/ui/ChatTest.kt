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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.llm.ModelStubServer

/** The chat: a task runs (its timeline, evidence and usage shown) through the task service against the model stand-in; steer and stop; the drawer's conversations; hold-to-talk. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class ChatTest {
    @Test
    fun aTaskShowsItsStepsAndTheModelsAnswer() {
        ModelStubServer(Ui.KEY).use { llm ->
            val a = Ui.mika(llm, screen = true)
            type("chat-input", "what time is it")
            click("chat-send")
            see("exchange-goal")
            see(s(R.string.chat_placeholder_answer), 30000) // the stand-in calls the first tool offered: asking the user
            type("chat-input", "noon")
            click("chat-send")
            see("exchange-answer", 30000)
            assertTrue(textOf("exchange-answer"), "what time is it" in textOf("exchange-answer"))
            assertTrue(llm.received.isNotEmpty())
            Ui.shot(a, "mika-chat-answer")
            click("exchange-run") // the run's timeline
            see(s(R.string.timeline_steps))
            Ui.back()
            click("exchange-source") // the answer's evidence
            Ui.until(5000, "the source") { !has(s(R.string.source_loading)) && has(s(R.string.source_title)) }
            Ui.back()
            Ui.drawer(R.string.drawer_settings) // usage of the model
            click(s(R.string.settings_model))
            click(s(R.string.models_usage_link))
            see("stub-model")
        }
    }

    @Test
    fun aRunningTaskTakesASteerAndStops() {
        ModelStubServer(Ui.KEY).use { llm ->
            Ui.mika(llm, screen = true)
            Ui.services = false // the run waits in the service queue, so it is still going
            type("chat-input", "tidy the home screen")
            click("chat-send")
            see("chat-stop")
            type("chat-input", "only the first page")
            click("chat-send")
            see("only the first page")
            click("chat-stop")
            Ui.services = true
            Ui.until(10000, "the run to stop") { !has("chat-stop") }
            assertFalse(has("exchange-answer"))
        }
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
