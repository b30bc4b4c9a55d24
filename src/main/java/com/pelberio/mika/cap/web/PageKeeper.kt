package com.pelberio.mika.cap.web

import com.pelberio.mika.cap.web.cdp.WebDevtools
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.pelberio.mika.core.cap.web.KeptPageClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow

/**
 * The one page a run may keep running after it ends (a timer, a stream, a queue): it takes over the
 * tab and its host from the run's stack, shows it as [page] until the user closes it, the app exits
 * or it expires after [KEEP_MS], and then destroys the tab.
 */
class PageKeeper(
    context: Context,
    private val budget: TabBudget,
) {
    private val main = Handler(Looper.getMainLooper())
    private val _page = MutableStateFlow<KeptPage?>(null)
    val page: StateFlow<KeptPage?> = _page.asStateFlow()

    /** Told when a kept page closes, with why. */
    var onClosed: ((KeptPage, KeptPageClose) -> Unit)? = null

    private var tab: WebTab? = null
    private var host: WebHost? = null
    /** How each run's kept page ended: run id to (host, close wire or null while open). */
    private val records = HashMap<String, Pair<String, String?>>()
    private val expire = Runnable { close(KeptPageClose.User) }

    /** Keeps [tab] (shown by [host]) for [origin]; replaces a page kept before. Main thread. */
    @Synchronized
    fun keep(tab: WebTab, host: WebHost, origin: KeptOrigin) {
        close(KeptPageClose.User)
        val site = tab.url?.let { com.pelberio.mika.core.cap.web.WebUrlPolicy.host(it) } ?: tab.url.orEmpty()
        this.tab = tab
        this.host = host
        host.shown = tab
        val kept = KeptPage(site, origin.conversationId, origin.runId, System.currentTimeMillis() + KEEP_MS)
        origin.runId?.let { records[it] = site to null }
        _page.value = kept
        main.postDelayed(expire, KEEP_MS)
    }

    /** Closes the kept page, if any, and destroys its tab. */
    @Synchronized
    fun close(reason: KeptPageClose) {
        val kept = _page.value ?: return
        main.removeCallbacks(expire)
        _page.value = null
        val t = tab
        tab = null
        host = null
        kept.runId?.let { records[it] = kept.host to reason.wire }
        t?.let { main.post { runCatching { it.view.destroy() } } }
        onClosed?.invoke(kept, reason)
    }

    /** The kept page of run [runId] and how it closed (null while still open); null when that run kept none. */
    @Synchronized
    fun recordFor(runId: String): Pair<String, String?>? = records[runId]

    /** Frames of the kept page, about twice a second; null while none is kept. */
    fun frames(): Flow<Bitmap?> = flow {
        while (true) {
            val h = synchronized(this@PageKeeper) { host.takeIf { _page.value != null } }
            emit(h?.latestFrame())
            delay(FRAME_MS)
        }
    }

    private companion object {
        const val KEEP_MS = 30 * 60_000L
        const val FRAME_MS = 500L
    }
}

/** What the application holds for the web side. */
interface WebOwner {
    val webDevtools: WebDevtools
    val pageKeeper: PageKeeper
    val webSites: SiteRegistry
    val tabBudget: TabBudget
}
