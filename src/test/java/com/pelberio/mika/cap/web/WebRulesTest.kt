package com.pelberio.mika.cap.web

import android.widget.Button
import android.widget.LinearLayout
import com.pelberio.mika.core.cap.web.WebTabHandedOver
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.mikaApp
import com.pelberio.mika.offMain
import com.pelberio.mika.web.WebTakeoverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under web automation: a tab in the user's hands is off limits to the run until it is handed back. */
@RunWith(RobolectricTestRunner::class)
class WebRulesTest {
    @Test
    fun aTabHandedToTheUserRefusesTheRunUntilHandedBackAndASignInThereIsRemembered() {
        val app = mikaApp()
        val stack = WebStack.create(app, "run-2", 1080, 1920, 420)
        val page = noScriptPage(stack, "run-2")
        onPage(page) { stack.screen.navigate("https://bank.example.com/login", newTab = false) }

        // The run's hand-back (TaskService.handBack) sends only for a live run of the task centre; here it is noted.
        var handedBack = 0
        assertTrue(stack.showForTakeover("sign in", "Please sign in to your bank", 7, WebHandover.Actions({ handedBack++ }, {})) { 7 })
        assertTrue(stack.handedOver)
        assertEquals("handed_over", (offMain { stack.screen.tapXY(5, 5) } as ActionResult.Failed).code)
        val refused = runCatching { onPage(page) { stack.screen.navigate("https://bank.example.com/", newTab = false) } }
        assertTrue(refused.exceptionOrNull() is WebTabHandedOver)

        val takeover = Robolectric.buildActivity(WebTakeoverActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val root = takeover.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        assertTrue(root.indexOfChild(poolOf(stack).current("run-2")!!.view) >= 0)
        ((root.getChildAt(1) as LinearLayout).getChildAt(0) as Button).performClick()
        assertEquals(1, handedBack)
        assertFalse(stack.handedOver)
        assertTrue(takeover.isFinishing)

        stack.returnFromTakeover(loggedIn = true)
        assertTrue(app.webSites.entries.value.single { it.host == "bank.example.com" }.loggedInByUser)
        stack.close()
    }
}
