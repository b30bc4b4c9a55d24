package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.PageRead
import com.pelberio.mika.core.cap.web.PageText
import com.pelberio.mika.core.cap.web.WebDialogOpen
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class WebScreen(
    /** This port's own tab pool; null where the port has none. */
    internal val pool: WebTabPool? = null,
    /** The id of the task this port reads for. */
    internal val taskId: String? = null,
) : WebPort {
    /**
     * Shared by every WebScreen instance, so at most two background reads run at once across all
     * ports.
     */
    companion object {
        /** Bounds how many background reads run at once. */
        private val backgroundReads = Semaphore(2)
    }

    /**
     * Read a page in a background tab, returning its digest. A crash, a download,
     * a main-frame error or an opened dialog comes back as a failed PageText
     * rather than an exception. The tab is handed back to the pool when the
     * read ends.
     */
    private suspend fun readInBackground(req: PageRead, url: String): PageText {
        // Both checks throw before a permit or tab is taken, so nothing is left to release.
        val pool = pool ?: throw UnsupportedOperationException("this web port has no tab pool")
        val task = taskId!!
        return backgroundReads.withPermit {
            // The permit is taken before the tab, so a read still waiting for a permit holds no
            // tab.
            val tab = withContext(Dispatchers.Main) { pool.acquire(task) }
            try {
                tab.load(url, timeoutMs = 20_000L)
                // A cleartext refusal on an http:// address gets exactly one retry over https.
                val refusal = tab.mainFrameError
                if (!tab.crashed && refusal != null && refusal.contains("ERR_CLEARTEXT_NOT_PERMITTED") && url.startsWith("http://", ignoreCase = true)) {
                    tab.load("https://" + url.substring("http://".length), timeoutMs = 20_000L)
                }
                when {
                    // Crash is checked first, so it wins over a download or error flag.
                    tab.crashed -> readInBackgroundFailed(url, "the page crashed while loading")
                    tab.loadBecameDownload -> readInBackgroundFailed(url, "the address is a file download, not a page")
                    // A refused main frame is a failure, never a digest.
                    tab.mainFrameError != null -> readInBackgroundFailed(url, tab.mainFrameError!!)
                    else -> {
                        // Waits only after a finished load; an unfinished load is digested as it
                        // stands.
                        if (tab.lastLoadFinished) awaitQuiet(tab, quietMs = 500L, capMs = 3_000L)
                        // Only a crash or a dialog becomes a failed digest; other exceptions
                        // propagate once the finally block has run.
                        try {
                            dialogGuard(tab)
                            digestTab(tab, req)
                        } catch (crash: WebTabCrashed) {
                            readInBackgroundFailed(url, "the page crashed while loading")
                        } catch (blocked: WebDialogOpen) {
                            readInBackgroundFailed(url, "the page opened a JavaScript dialog while loading")
                        }
                    }
                }
            } finally {
                // Hand the tab back on the main thread, even when the read was cancelled.
                withContext(NonCancellable + Dispatchers.Main) { pool.destroy(tab) }
            }
        }
    }

    /**
     * A background-read failure is returned, not thrown: the reason goes into the
     * digest's error slot.
     */
    private fun readInBackgroundFailed(url: String, reason: String): PageText =
        PageText(
            url,
            "",
            "",
            emptyList(),
            emptyList(),
            false,
            null,
            error = reason,
        )

}
