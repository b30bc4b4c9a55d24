package com.pelberio.mika.browser

import android.view.MotionEvent
import android.webkit.WebView
import android.widget.FrameLayout
import com.pelberio.mika.cap.phone.a11y.LazyPhoneScreen
import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.cap.web.noScriptPage
import com.pelberio.mika.cap.web.onPage
import com.pelberio.mika.cap.web.poolOf
import com.pelberio.mika.mikaApp
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.task.bindPageLoan
import com.pelberio.mika.until
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** User browser: the address bar opens an address and searches other text, recent pages, favourites with their sign-in, a run borrowing the tab. */
@RunWith(RobolectricTestRunner::class)
class UserBrowserTest {
    @Test
    fun anAddressOpensOtherTextSearchesRecentPagesAndFavouritesWithSignIn() {
        val app = mikaApp()
        val browser = UserBrowser.of(app)
        val place = browser.newHost(app)
        val frame = FrameLayout(app)
        browser.openHost(place)
        browser.setContainer(place, frame)

        browser.submit("https://example.org/menu")
        val page = shadowOf(frame.getChildAt(0) as WebView)
        assertEquals("https://example.org/menu", page.lastLoadedUrl)
        browser.submit("mika phone agent")
        assertEquals(AddressInput.resolve("mika phone agent"), page.lastLoadedUrl)
        until(what = "the recent pages") { browser.recent.entries.value.size == 2 }
        assertEquals(listOf(true to null, false to "example.org"), browser.recent.entries.value.map { it.search to it.host.takeIf { h -> h == "example.org" } })

        browser.favorites.add("shop.example.com")
        val bar = BrowserFavorites.combine(browser.favorites.edits.value, browser.sites.entries.value)
        assertEquals(FavoriteSite("shop.example.com", loggedIn = false), bar.first())
        assertTrue(BrowserFavorites.contains(bar, "example.org"))
        // A favourite the user is not signed in to opens as a sign-in; finishing it marks the site signed in.
        browser.openFavorite(bar.first())
        assertEquals("https://shop.example.com", page.lastLoadedUrl)
        assertEquals("shop.example.com", browser.page.value?.loginFor)
        browser.finishSignIn()
        assertTrue(BrowserFavorites.combine(browser.favorites.edits.value, browser.sites.entries.value).first().loggedIn)
        browser.backToStart()
        assertEquals(null, browser.page.value)
    }

    @Test
    fun aRunAskedAboutThePageBorrowsTheTabHearsTheUserAndKeepsItWhenTheUserLeaves() {
        val app = mikaApp()
        val browser = UserBrowser.of(app)
        browser.openHost(browser.newHost(app))
        browser.submit("https://shop.example.com/cart")
        assertNull(browser.lendPage("https://shop.example.com/orders"))
        val loan = browser.lendPage("https://shop.example.com/cart")!!

        val scope = CoroutineScope(SupervisorJob())
        val run = TaskRun("chat-1", "check out my cart", Robolectric.buildService(TaskService::class.java).create().get(), scope, 0, false)
        val stack = WebStack.create(app, run.key, 1080, 1920, 420)
        val phone = LazyPhoneScreen(app.appAccess) { error("the run never used the phone") }
        assertEquals(true, runBlocking { run.bindPageLoan(stack, loan, phone) { null } })
        assertTrue(stack.onBorrowedTab)
        assertEquals("https://shop.example.com/cart", onPage(noScriptPage(stack, run.key)) { stack.screen.readPage(4000, 0, false) }?.url)

        // The user's touch on the lent page is counted, and tells the run the user is on the page.
        loan.tab.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(1, loan.touches)
        assertTrue(run.gate.userOnPagePending)

        // The user leaves the page: the run keeps it as its own, until its stack closes.
        browser.backToStart()
        assertFalse(stack.onBorrowedTab)
        assertSame(loan.tab, poolOf(stack).current(run.key))
        assertFalse(shadowOf(loan.tab.view).wasDestroyCalled())
        stack.close()
        assertTrue(shadowOf(loan.tab.view).wasDestroyCalled())
        scope.cancel()
    }
}
