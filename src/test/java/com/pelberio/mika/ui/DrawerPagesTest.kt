package com.pelberio.mika.ui

import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import com.pelberio.mika.R
import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.replay.Route
import com.pelberio.mika.core.replay.RouteStep
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.Ui.click
import com.pelberio.mika.ui.Ui.has
import com.pelberio.mika.ui.Ui.s
import com.pelberio.mika.ui.Ui.see
import com.pelberio.mika.ui.Ui.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The pages the chat drawer opens: browser, memory, plans, about and its licences. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class DrawerPagesTest {
    @get:Rule val close = Ui.Close()

    @Test
    fun theBrowserOpensATypedAddress() {
        val a = Ui.mika()
        Ui.drawer(R.string.drawer_browser)
        see("browser-start")
        type("browser-address", "example.org")
        Ui.ime("browser-address")
        see("browser-page")
        val web = Ui.views(a.window.decorView).filterIsInstance<WebView>().single()
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("example.org"))
    }

    @Test
    fun aMemoryIsAddedAndFound() {
        Ui.mika()
        Ui.drawer(R.string.drawer_memory)
        click(s(R.string.memory_add))
        type(s(R.string.memory_edit_hint), "Mum's birthday is on 3 May")
        type(s(R.string.memory_keywords_hint), "birthday")
        click("memory-save")
        see("Mum's birthday is on 3 May")
        click(s(R.string.search))
        type("memory-search", "lunch")
        see(s(R.string.not_found))
        type("memory-search", "birthday")
        see("memory-row")
        click("segment-Skills")
    }

    @Test
    fun theSavedRoutesAreCleared() {
        val none = Anchors("com.chat", emptyList())
        Ui.app.routes.putReplacing(Route("r1", "搜索{1}", listOf(RouteStep("phone_tap", "{}", none, none)), 0L))
        Ui.mika()
        Ui.drawer(R.string.drawer_memory)
        click(s(R.string.settings_routes))
        click(s(R.string.routes_clear_all))
        // The confirmation's own button is the last one on screen.
        Ui.nodes().last { it.config.contains(SemanticsActions.OnClick) }.config[SemanticsActions.OnClick].action!!()
        Ui.until(5000, "the routes cleared") { Ui.app.routes.count() == 0 }
    }

    @Test
    fun aPlanIsListedAndDeleted() {
        val plan = TriggerDefinition("p1", "c1", "water the plants", System.currentTimeMillis() + 3_600_000)
        TriggerRuntime.schedule(Ui.app, plan)
        Ui.mika()
        Ui.drawer(R.string.drawer_plans)
        click("water the plants")
        click(s(R.string.confirm_delete))
        Ui.idle(600)
        click(s(R.string.confirm_delete)) // the confirmation
        Ui.until(5000, "the plan gone") { !has("water the plants") }
        assertEquals(emptyList<TriggerDefinition>(), TriggerRuntime.list(Ui.app))
    }

    @Test
    fun aboutShowsTheVersionAndTheLicences() {
        Ui.mika()
        Ui.drawer(R.string.drawer_about)
        see("about-version")
        click("about-license")
        see("OkHttp")
        Ui.back()
        see("about-version")
    }
}
