package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.Ui.click
import com.pelberio.mika.ui.Ui.enabled
import com.pelberio.mika.ui.Ui.s
import com.pelberio.mika.ui.Ui.see
import com.pelberio.mika.ui.Ui.textOf
import com.pelberio.mika.ui.Ui.type
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.llm.ModelStubServer

/** The models screen from Settings: a provider form refuses an empty key or base URL; each role gets its model from the picker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class ModelsTest {
    @get:Rule val close = Ui.Close()

    @Test
    fun refusesAnEmptyKeyOrUrlAndPicksAModelPerRole() {
        ModelStubServer(Ui.KEY).use { llm ->
            val a = Ui.mika(llm)
            Ui.app.providers.connect("Stub", ProviderConfig.Kind.OpenAiCompat, "${llm.url}/v1", Ui.KEY,
                listOf(ListedModel("stub-model", toolCalls = true), ListedModel("stub-light", toolCalls = true)))
            Ui.drawer(R.string.drawer_settings)
            click(s(R.string.settings_model))
            see("role-light")
            click(ModelsCopy.ADD_PROVIDER)
            see("setup-test")
            assertFalse("a preset without a key is not tested", enabled("setup-test"))
            click("preset-Ollama")
            type("setup-base-url", " ")
            assertFalse("an empty base URL is not tested", enabled("setup-test"))
            type("setup-base-url", "${llm.url}/v1")
            assertTrue(enabled("setup-test"))
            click(ModelSetupCopy.CANCEL)
            click("role-light")
            click("stub-light")
            Ui.until(5000, "light role set") { Ui.has("role-light") && "stub-light" in textOf("role-light") }
            Ui.shot(a, "mika-models")
        }
    }
}
