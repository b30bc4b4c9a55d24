package com.pelberio.mika.cap.web

import android.util.Log
import com.pelberio.mika.core.cap.web.KeepOpenResult
import com.pelberio.mika.core.cap.web.NavResult
import com.pelberio.mika.core.cap.web.TabInfo
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebTabHandedOver
import com.pelberio.mika.core.cap.web.WebTabIsUsers
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebScreen(
    /** Mika's global current tab (null = none). */
    private val currentTab: () -> WebTab?,
    private val host: WebHost,
    /** The task pool (per-task current tab). Null when this port has no tab pool. */
    private val pool: WebTabPool?,
    private val taskId: String?,
    /** The hosted file side (downloads). Null when unavailable. */
    private val files: WebFiles? = null,
    /** The page currently kept running, or null. */
    private val keptNow: (() -> KeptPage?)? = null,
) : WebPort {

    /** The tab `keep_open` marked to keep running after the task, or null. */
    @Volatile
    private var keepMark: KeepMark? = null

    override suspend fun navigate(url: String, newTab: Boolean): NavResult {
        val pool = pool ?: throw UnsupportedOperationException("this web port has no tab pool")
        // A port with a pool is expected to have a task id; a null one throws here.
        val task = taskId!!
        var opened = false

        // A locked tab of this task is in the user's hands: refuse to navigate it in place.
        pool.current(task)?.takeIf { !newTab && !borrowed(it) && pool.isLocked(it.id) }
            ?.let { throw WebTabHandedOver(it.id) }

        // Don't navigate the foreground tab while a JS dialog is up — it belongs to the user.
        pool.current(task)?.takeIf { !newTab && !it.crashed && !borrowed(it) }
            ?.let { dialogGuard(it) }

        // Place the tab (reuse the current one or open a new one) on the main thread.
        val tab = withContext(Dispatchers.Main) {
            // The opened flag is carried out of the main-thread block so the result can report
            // whether a new tab was made.
            val r = navigateTab(pool, task, newTab, this@WebScreen)
            opened = r.opened
            r.tab
        }
        val net = network(tab)
        // The download count is taken before loading so that since(dlBefore) returns only
        // downloads this load started; with 3 before, since(3) yields the 4th onward.
        val dlBefore = files?.downloads?.count() ?: 0
        tab.load(url, 20000)

        // A crash mid-load is checked before anything else reads the page.
        if (tab.crashed) throw WebTabCrashed(tab.id)

        // A plain-http load refused with ERR_CLEARTEXT_NOT_PERMITTED is retried once as
        // https; the original url is reported as upgraded.
        var upgraded: String? = null
        if (tab.mainFrameError?.contains("ERR_CLEARTEXT_NOT_PERMITTED") == true
            && url.startsWith("http://", ignoreCase = true)
        ) {
            upgraded = url
            tab.load("https://${url.substring(7)}", 20000)
            if (tab.crashed) throw WebTabCrashed(tab.id)
        }

        // Downloads land asynchronously; give them a short grace window to get named.
        files?.downloads?.awaitNamed(1500)

        // When several downloads started, only the most recent is reported.
        val download = files?.downloads?.since(dlBefore)?.lastOrNull()
        // A file download is a normal outcome (the file is on disk, the tab still
        // shows the page it came from), not a load failure — don't report it as one.
        val error = tab.mainFrameError.takeIf { download == null && !tab.loadBecameDownload }
        // A JS dialog freezes the page: no settlement possible.
        val dialog = tab.dialogs.current
        // Null means settling was not attempted (unfinished load, error or dialog); true or false
        // comes from settle.
        val settled: Boolean? =
            if (!tab.lastLoadFinished || error != null || dialog != null) null else settle(tab, net)
        // Settling takes time; catch a crash that landed meanwhile before the final
        // getters read the page.
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // The main frame's HTTP error status wins; otherwise ask the page itself, unless the
        // load failed, downloaded or is blocked by a dialog.
        val status = tab.httpErrorStatus ?: if (error != null || download != null || dialog != null) {
            null
        } else {
            script(tab).navStatus()
        }
        // A tab without a url is reported with an empty string.
        val info = TabInfo(tab.id, url(tab) ?: "", title(tab), true)
        return NavResult(
            info,
            tab.lastLoadFinished && error == null && download == null && dialog == null,
            status,
            opened,
            tab.lastExternalLink,
            settled,
            error,
            upgraded,
            download,
            dialog,
        )
    }

    override suspend fun tabs(): List<TabInfo> {
        val pool = pool ?: throw UnsupportedOperationException("this web port has no tab pool")
        return withContext(Dispatchers.Main) {
            listTabs(pool, this@WebScreen)
        }
    }

    override suspend fun switchTab(tabId: String): TabInfo {
        val pool = pool ?: throw UnsupportedOperationException("this web port has no tab pool")
        val task = taskId!!
        // A locked tab is in the user's hands: refuse to switch away from it.
        pool.current(task)?.takeIf { pool.isLocked(it.id) }?.let { throw WebTabHandedOver(it.id) }

        return withContext(Dispatchers.Main) {
            switchIn(pool, this@WebScreen, tabId)
        }
    }

    override suspend fun closeTab(tabId: String): Boolean {
        val pool = pool ?: throw UnsupportedOperationException("this web port has no tab pool")

        return withContext(Dispatchers.Main) {
            closeIn(pool, this@WebScreen, tabId)
        }
    }

    override suspend fun keepOpen(keep: Boolean, reason: String?): KeepOpenResult? {
        // The keeper is checked before the pool, so a missing keeper is reported even when a pool
        // exists.
        val now = keptNow ?: throw UnsupportedOperationException("no page keeper")
        val pool = pool ?: throw UnsupportedOperationException("this web port has no tab pool")

        // Clearing the mark reports which tab had it, if any.
        if (!keep) {
            // The old mark is read before clearing so the result names the tab that held it.
            val had = keepMark
            keepMark = null
            return KeepOpenResult(false, had?.tabId, null, null, null, 2)
        }

        val tab = currentTab()
        if (tab == null) {
            // With no current tab, a crashed tab is reported as a crash rather than as a plain
            // null result.
            crashedTab()?.let { throw WebTabCrashed(it) }
            return null
        }
        if (tab.crashed) throw WebTabCrashed(tab.id)

        // A tab held by the user is not ours to keep.
        if (pool.isExternal(tab.id)) throw WebTabIsUsers(tab.id)

        // Read the page's url and title on the main thread.
        val (pageUrl, pageTitle) = withContext(Dispatchers.Main) {
            tab.url to tab.title
        }

        // A new mark replaces any earlier one, so at most one tab is kept at a time.
        keepMark = KeepMark(tab.id, reason)
        Log.i("MikaWebScreen", "tab ${tab.id} marked to keep running after the task")
        return KeepOpenResult(
            true,
            tab.id,
            pageUrl,
            pageTitle?.takeIf { it.isNotBlank() },
            pageUrl?.let { WebUrlPolicy.host(it) },
            2,
            now()?.host,
        )
    }

}
