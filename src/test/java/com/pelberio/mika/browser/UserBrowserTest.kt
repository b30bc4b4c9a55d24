package com.pelberio.mika.browser

import android.webkit.WebView
import android.widget.FrameLayout
import com.pelberio.mika.mikaApp
import com.pelberio.mika.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 10, user browser: the address bar opens an address and searches other text, recent pages, favourites with their sign-in. */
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
}
