package com.pelberio.mika.browser

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebView
import com.pelberio.mika.cap.web.SiteRegistry
import com.pelberio.mika.cap.web.WebOwner
import com.pelberio.mika.cap.web.WebTab
import com.pelberio.mika.cap.web.cdp.WebDevtools
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.uistate.PageDialog
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * The user's own browser in the app, one per process: one page at a time (null [page] is the start
 * page), with favourites, recent pages and site faces, the page's JavaScript dialog, and notices
 * to toast. Its web view is shown in whatever container the browser screen gives it. Runs borrow
 * its page through [loans]. Main thread.
 */
class UserBrowser private constructor(context: Context) {
    private val app = context.applicationContext
    private val dir = File(app.filesDir, "browser")

    /** Pages of this browser lent to runs. */
    val loans: PageLoans<WebTab> = PageLoans()

    /** Lends the page on show to a run asked about it ([url]); null when no page, or another, shows. */
    fun lendPage(url: String): PageLoans.Loan<WebTab>? = tab?.takeIf { it.url == url }?.let(loans::lend)

    val sites: SiteRegistry = (app as? WebOwner)?.webSites ?: SiteRegistry(File(app.filesDir, "web"))
    val favorites = BrowserFavorites(dir)
    val recent = RecentSites(dir)
    val looks = SiteLooks(dir)

    private val _page = MutableStateFlow<BrowserPage?>(null)
    val page: StateFlow<BrowserPage?> = _page.asStateFlow()

    private val _dialog = MutableStateFlow<PageDialog?>(null)
    val dialog: StateFlow<PageDialog?> = _dialog.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private var tab: WebTab? = null
    private var loginFor: String? = null
    private var desktop = false

    /** A place the browser screen shows the page in. */
    class Place internal constructor(internal val context: Context) {
        internal var container: ViewGroup? = null
    }

    private var shownIn: Place? = null

    fun newHost(context: Context): Place = Place(context)

    fun openHost(place: Place) {
        shownIn = place
        (tab?.view?.context as? MutableContextWrapper)?.setBaseContext(place.context)
        attach()
    }

    /** The screen came back to the front: the page resumes. */
    fun hostStarted(place: Place) {
        if (shownIn === place) tab?.view?.onResume()
    }

    fun disposeHost(place: Place, activity: Activity?) {
        if (shownIn !== place) return
        setContainer(place, null)
        tab?.view?.onPause()
        (tab?.view?.context as? MutableContextWrapper)?.setBaseContext(app)
        shownIn = null
    }

    /** Shows the page in [frame] (null: nowhere). */
    fun setContainer(place: Place, frame: ViewGroup?) {
        place.container?.let { c -> tab?.view?.let { c.removeView(it) } }
        place.container = frame
        if (shownIn === place) attach()
    }

    private fun attach() {
        val frame = shownIn?.container ?: return
        val view = tab?.view ?: return
        (view.parent as? ViewGroup)?.takeIf { it !== frame }?.removeView(view)
        if (view.parent == null) frame.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Opens what was typed in the address bar: an address, or a search. A notice when it cannot. */
    fun submit(input: String): String? {
        val url = AddressInput.resolve(input.trim()) ?: return null
        return open(url)
    }

    /** Opens [url] in the browser's page. */
    fun open(url: String, login: String? = null): String? {
        val t = tab ?: newTab().also { tab = it }
        loginFor = login
        t.view.loadUrl(url)
        attach()
        refresh()
        return null
    }

    /** Opens a favourite; a site the user is not signed in to opens as a sign-in. */
    fun openFavorite(site: FavoriteSite): String? =
        open("https://${site.host}", if (BrowserIdentity.loginFlow(site)) site.host else null)

    /** The user signed in on the page's site. */
    fun finishSignIn() {
        val site = loginFor ?: return
        sites.record(site, loggedInByUser = true)
        loginFor = null
        refresh()
    }

    fun back() {
        tab?.view?.takeIf { it.canGoBack() }?.goBack() ?: backToStart()
    }

    fun forward() {
        tab?.view?.takeIf { it.canGoForward() }?.goForward()
    }

    fun reload() {
        tab?.view?.reload()
    }

    /** Stops loading the page. */
    fun stop() {
        tab?.view?.stopLoading()
    }

    /** The system back key: back in the page's history, else to the start page. */
    fun systemBack() = back()

    /** Closes the page and shows the start page; a run borrowing it keeps it. */
    fun backToStart() {
        val t = tab ?: return
        tab = null
        loginFor = null
        (t.view.parent as? ViewGroup)?.removeView(t.view)
        if (!loans.closing(t)) t.view.destroy()
        _page.value = null
        _dialog.value = null
    }

    /** Recent pages live on the start page. */
    fun openHistory() = backToStart()

    /** Switches the page's site between the mobile and desktop version, and reloads. */
    fun setDesktop(on: Boolean) {
        val t = tab ?: return
        desktop = on
        t.url?.let(WebUrlPolicy::host)?.let { t.devtools.setSiteMode(it, !on) }
        t.url?.let { t.view.loadUrl(it) }
        refresh()
    }

    /** Hands the page's text selection to [done] (null when nothing is selected). */
    fun readSelection(done: (String?) -> Unit) {
        val v = tab?.view ?: return done(null)
        v.evaluateJavascript("(function(){return String(window.getSelection()||'');})()") { raw ->
            val text = runCatching { JSONArray("[$raw]").getString(0) }.getOrNull()
            done(text?.takeIf { it.isNotBlank() })
        }
    }

    fun answerDialog(accept: Boolean, text: String?) {
        tab?.dialogs?.answer(accept, text)
        refresh()
    }

    fun noticeShown() {
        _notice.value = null
    }

    private fun newTab(): WebTab {
        val devtools = (app as? WebOwner)?.webDevtools ?: WebDevtools { null }
        val t = WebTab("u${System.identityHashCode(this)}", WebView(MutableContextWrapper(shownIn?.context ?: app)), devtools)
        t.onChange = ::refresh
        t.view.setOnTouchListener { _, _ -> loans.touched(t); false }
        return t
    }

    /** Publishes the page as it stands. */
    private fun refresh() {
        val t = tab ?: return
        val url = t.url.orEmpty()
        val host = WebUrlPolicy.host(url)
        if (host != null && !t.loading) {
            t.title?.takeIf { it.isNotBlank() && !it.startsWith("http") }?.let { looks.remember(host, it) }
            sites.record(host)
            recent.add(RecentItem(url, t.title.orEmpty(), host, AddressInput.searchQuery(url) != null, System.currentTimeMillis()))
        }
        _page.value = BrowserPage(
            url = url,
            title = t.title,
            loading = t.loading,
            progress = t.progress,
            desktop = host?.let { !t.devtools.mobileFor(it) } ?: desktop,
            canBack = t.view.canGoBack(),
            canForward = t.view.canGoForward(),
            loginFor = loginFor,
        )
        _dialog.value = t.dialogs.current
    }

    companion object {
        @Volatile private var instance: UserBrowser? = null

        /** The process's browser, made on first use. */
        fun of(context: Context): UserBrowser =
            instance ?: synchronized(this) { instance ?: UserBrowser(context).also { instance = it } }

        /** The browser if one was made; null otherwise. */
        fun existing(): UserBrowser? = instance
    }
}
