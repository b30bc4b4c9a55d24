package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.ui.Ui.click
import com.pelberio.mika.ui.Ui.has
import com.pelberio.mika.ui.Ui.s
import com.pelberio.mika.ui.Ui.see
import com.pelberio.mika.ui.Ui.type
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.llm.ModelStubServer

/** What the screens do when a rule refuses or an outside service fails: they say so, keep what was typed, and start nothing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ErrorPathsTest {
    @get:Rule val close = Ui.Close()

    @Test
    fun aTaskWithoutAModelIsRefusedAndTheFixOpensModels() {
        Ui.mika(screen = true)
        type("chat-input", "call mum")
        click("chat-send")
        see("chat-blocked")
        see(StatusCopy.banner(Problem.NoModel).title)
        assertFalse(has("exchange-goal"))
        click(StatusCopy.banner(Problem.NoModel).link)
        see("role-main")
    }

    @Test
    fun aKeyTheProviderRefusesKeepsTheFormOpenWithItsMessage() {
        ModelStubServer(Ui.KEY).use { llm ->
            Ui.mika()
            Ui.drawer(R.string.drawer_settings)
            click(s(R.string.settings_model))
            click("preset-Ollama")
            type("setup-base-url", "${llm.url}/v1")
            type("setup-api-key", "sk-wrong")
            click("setup-test")
            see("setup-test-failed", 15000)
            assertTrue(Ui.app.providers.providers.value.isEmpty())
        }
    }
}
