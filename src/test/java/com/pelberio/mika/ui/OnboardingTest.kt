package com.pelberio.mika.ui

import com.pelberio.mika.ui.Ui.click
import com.pelberio.mika.ui.Ui.enabled
import com.pelberio.mika.ui.Ui.see
import com.pelberio.mika.ui.Ui.textOf
import com.pelberio.mika.ui.Ui.type
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.llm.ModelStubServer

/** A fresh install opens on the welcome page; model set-up tests the typed endpoint against the model stand-in, saves it as the main model and moves on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class OnboardingTest {
    @get:Rule val close = Ui.Close()

    @Test
    fun welcomeThenModelSetUpAgainstTheStandIn() {
        ModelStubServer(Ui.KEY).use { llm ->
            val a = Ui.start(MainActivity::class.java)
            see("welcome-start")
            Ui.shot(a, "mika-welcome")
            click("welcome-start")
            see("setup-test")
            click("preset-Ollama")
            type("setup-base-url", "${llm.url}/v1")
            type("setup-api-key", Ui.KEY)
            assertTrue(enabled("setup-test"))
            click("setup-test")
            see("setup-no-list", 15000) // the stand-in's listing names no model the app reads: type one
            type("setup-model", "stub-model")
            click("setup-test")
            see("provider-Ollama", 15000)
            Ui.until(5000, "the main model") { "stub-model" in textOf("role-main") }
            Ui.shot(a, "mika-model-setup")
            assertTrue(enabled("setup-next"))
            click("setup-next")
            Ui.until(5000, "leaving set-up") { !Ui.has("setup-next") }
        }
    }
}
