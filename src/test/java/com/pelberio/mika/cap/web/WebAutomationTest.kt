package com.pelberio.mika.cap.web

import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.core.cap.web.EvalJs
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.mikaApp
import com.pelberio.mika.offMain
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Web automation: a run's page in the app's WebView is opened, read, tapped, typed into, scrolled,
 * navigated, kept open after the run and closed. Robolectric's WebView runs no script: loads end when the page
 * says so, and every script answers nothing, so the reads and taps take their own "nothing there" paths.
 */
@RunWith(RobolectricTestRunner::class)
class WebAutomationTest {
    @Test
    fun aRunOpensReadsTapsTypesScrollsNavigatesKeepsThePageAndItCloses() {
        val app = mikaApp()
        val dirs = SandboxDirs(app)
        val stack = WebStack.create(app, "run-1", 1080, 1920, 420, WebStack.Workspace(dirs.workspace("chat-1"), dirs.gate, dirs.tree))
        stack.keepOrigin = { KeptOrigin("chat-1", "run-1", "track my order") }
        val pool = poolOf(stack)
        val page = noScriptPage(stack, "run-1")
        val screen = stack.screen

        val opened = onPage(page) { screen.navigate("https://shop.example.com/orders", newTab = false) }
        assertTrue(opened.toString(), opened.loaded && opened.opened)
        assertEquals("https://shop.example.com/orders", opened.tab.url)
        assertEquals("https://shop.example.com/orders", onPage(page) { screen.readPage(4000, 0, false) }?.url)
        assertEquals("ref_expired", (onPage(page) { screen.tapRef("@e3", "s1") } as ActionResult.Failed).code)
        assertEquals("ref_expired", (onPage(page) { screen.typeText("@e4", "s1", "42") } as ActionResult.Failed).code)
        onPage(page) { screen.scroll(null, null, down = true) }
        // DevTools go through the phone's shell hub, which this device does not have.
        assertEquals("devtools_unavailable", (onPage(page) { screen.evaluate("1+1", 2000, JsonObject(emptyMap())) } as EvalJs.Failed).code)

        val next = onPage(page) { screen.navigate("https://shop.example.com/track", newTab = true) }
        assertEquals(2, offMain { screen.tabs() }.size)
        val kept = onPage(page) { screen.keepOpen(true, "the parcel is out for delivery") }!!
        assertEquals(next.tab.id to "shop.example.com", kept.tabId to kept.host)

        stack.close()
        assertEquals("shop.example.com", app.pageKeeper.page.value?.host)
        assertEquals(listOf<WebTab>(), pool.tabs("run-1"))
        app.pageKeeper.close(KeptPageClose.User)
        assertNull(app.pageKeeper.page.value)
        assertEquals("shop.example.com" to "user", app.pageKeeper.recordFor("run-1"))
    }
}
