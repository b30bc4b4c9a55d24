package com.pelberio.mika.cap.web

import com.pelberio.mika.cap.web.cdp.PageScriptRunner
import com.pelberio.mika.core.cap.web.EvalJs
import com.pelberio.mika.core.cap.web.ScriptBridge
import com.pelberio.mika.core.cap.web.ScriptRun
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebTabHandedOver
import com.pelberio.mika.core.cap.web.cdp.CdpConnectionClosedException
import com.pelberio.mika.core.cap.web.cdp.ReadScriptRunner
import kotlinx.serialization.json.JsonObject
import java.util.WeakHashMap

/**
 * With no pool, the handed-over check is skipped and no tab counts as locked.
 */
class WebScreen internal constructor(
    internal val currentTab: () -> WebTab?,
    internal val pool: WebTabPool? = null,
) : WebPort {

    /**
     * Page scripts that read the page, one per tab.
     *
     * A [ReadScriptRunner] is reused across calls on the same tab. It is dropped and rebuilt as soon
     * as the tab's DevTools session is no longer the one it was built on.
     *
     * Weak keys, so the map does not keep tabs alive.
     */
    private val readers = WeakHashMap<WebTab, ReadScriptRunner>()

    override suspend fun evaluate(script: String, timeoutMs: Long, args: JsonObject): EvalJs {
        // A crashed tab is reported here only when no tab is current any more.
        crashedTab()?.takeIf { currentTab() == null }?.let { throw WebTabCrashed(it) }
        val tab = currentTab() ?: return EvalJs.Failed("no_tab_open", "No web page is open.")
        // This is checked before the lock and the dialog, so a crashed tab is reported as crashed
        // even when handed over.
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // A page whose control has been handed to the person must not be read either.
        if (pool?.isLocked(tab.id) == true) throw WebTabHandedOver(tab.id)
        // Reading past an open dialog would read the page underneath it.
        dialogGuard(tab)
        val session = devtools(tab)
            ?: return EvalJs.Failed(
                "devtools_unavailable",
                "This page has no DevTools connection, so read scripts cannot run here. " +
                    "Use web_read_page or web_observe instead.",
            )
        // Rebuild the runner if the tab's session is not the one it was built on.
        val runner = readers[tab].takeUnless { it?.session !== session } ?: ReadScriptRunner(session).also {
            // The session is compared by identity, so a new session object forces a rebuild even
            // if it looks equal. A missing entry builds one too.
            readers[tab] = it
        }
        try {
            return runner.run(script, args, timeoutMs)
        } catch (_: CdpConnectionClosedException) {
            // Handled below: a crashed tab is reported as such, anything else as a lost connection.
        }
        // The closed connection may be the crash itself, so the flag is read again after the
        // failure and a crash wins over a lost connection.
        if (tab.crashed) throw WebTabCrashed(tab.id)
        return EvalJs.Failed("devtools_unavailable", "The page's DevTools connection was lost.")
    }

    override suspend fun runScript(code: String, timeoutMs: Long, bridge: ScriptBridge?): ScriptRun {
        crashedTab()?.takeIf { currentTab() == null }?.let { throw WebTabCrashed(it) }
        val tab = currentTab() ?: return ScriptRun.Failed("no_tab_open", "No web page is open.")
        if (tab.crashed) throw WebTabCrashed(tab.id)
        // See evaluate(): a handed-over page is not reachable through this verb either.
        if (pool?.isLocked(tab.id) == true) throw WebTabHandedOver(tab.id)
        // Running over a dialog would run the script against the page underneath.
        dialogGuard(tab)
        val session = tab.devtools.session(tab)
            ?: return ScriptRun.Failed(
                "devtools_unavailable",
                "This page has no DevTools connection, so page scripts cannot run here.",
            )
        try {
            // The hook re-runs the dialog check while the script runs, so a dialog that opens
            // mid-run is caught too. This runner is built anew on every call and is never kept in
            // readers.
            return PageScriptRunner(session = session, hook = { dialogGuard(tab) }).run(code, timeoutMs, bridge)
        } catch (_: CdpConnectionClosedException) {
            // Handled below: a crashed tab is reported as such, anything else as a lost connection.
        }
        if (tab.crashed) throw WebTabCrashed(tab.id)
        return ScriptRun.Failed("devtools_unavailable", "The page's DevTools connection was lost.")
    }

}
