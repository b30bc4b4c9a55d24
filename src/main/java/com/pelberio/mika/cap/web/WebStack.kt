package com.pelberio.mika.cap.web

import android.content.Context
import android.os.SystemClock
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import com.pelberio.mika.takeover.HandoverActivity
import java.io.File

/**
 * One run's web side: its host, its tab pool, its files and the [screen] the agent works through.
 * Tabs can be handed to the user ([showForTakeover]) and borrowed from the user's own browser
 * ([borrow]). Closing the stack keeps the page the run marked to keep, and destroys the rest. Main thread.
 */
class WebStack private constructor(
    private val context: Context,
    private val key: String,
    val host: WebHost,
    private val pool: WebTabPool,
    private val files: WebFiles?,
    private val keeper: PageKeeper?,
) {
    /** The conversation's sandbox workspace the stack's files live in. */
    class Workspace(val dir: File, val gate: WorkspaceFileGate, val tree: SandboxTree)

    val screen: WebScreen = WebScreen(pool, key, host, SystemClock::uptimeMillis, files, keeper?.let { k -> { k.page.value } })

    /** Where a kept page comes from, read when the stack closes. */
    var keepOrigin: (() -> KeptOrigin)? = null

    /** How often the user touched a borrowed tab. */
    private var borrowedTouches: () -> Int = { 0 }

    private val current: WebTab? get() = pool.current(key)

    val hasVisibleTab: Boolean get() = current?.let { !it.crashed } == true
    val handedOver: Boolean get() = current?.let { pool.isLocked(it.id) } == true
    val onBorrowedTab: Boolean get() = current?.let { pool.isExternal(it.id) } == true

    fun setBorrowedTouches(touches: () -> Int) {
        borrowedTouches = touches
    }

    /** Works on the user's [tab] as this run's current tab; it stays the user's. */
    fun borrow(tab: WebTab): Boolean {
        pool.adopt(key, tab)
        return true
    }

    fun giveBack(tab: WebTab) = pool.release(key, tab)

    fun swapBorrowed(prev: WebTab, next: WebTab) {
        pool.release(key, prev)
        pool.adopt(key, next)
    }

    /** Takes the user's [tab] over as this run's own. */
    fun adopt(tab: WebTab): Boolean {
        pool.adopt(key, tab)
        pool.own(tab.id)
        return true
    }

    /** Hands the current tab to the user; false when there is none or the page cannot open. */
    fun showForTakeover(reason: String?, message: String, handoverKey: Int, actions: WebHandover.Actions?, waitKey: () -> Int?): Boolean {
        val tab = current?.takeIf { !it.crashed } ?: return false
        pool.setLocked(tab.id, true)
        val shown = WebHandover.show(
            context,
            WebHandover.Session(tab, host, reason, message, actions) { pool.setLocked(tab.id, false) },
        )
        if (!shown) pool.setLocked(tab.id, false)
        return shown
    }

    /** Takes the handed-over tab back; a user who [loggedIn] has the site noted as signed in. */
    fun returnFromTakeover(loggedIn: Boolean) {
        val tab = current ?: return
        WebHandover.close(tab)
        pool.setLocked(tab.id, false)
        if (loggedIn) tab.url?.let { com.pelberio.mika.core.cap.web.WebUrlPolicy.host(it) }?.let { site ->
            (context.applicationContext as? WebOwner)?.webSites?.record(site, loggedInByUser = true)
        }
    }

    fun showWebDirect(reason: String?, message: String, key: Int): Boolean =
        showForTakeover(reason, message, key, null) { key }

    fun hideWebDirect(loggedIn: Boolean): HandoverActivity {
        returnFromTakeover(loggedIn)
        return HandoverActivity(borrowedTouches(), null)
    }

    /** Ends the stack: the tab the run marked to keep goes to the page keeper, the others are destroyed. */
    fun close() {
        val mark = screen.keepMark
        val kept = mark?.let { m -> pool.tabs(key).firstOrNull { it.id == m.tabId && !it.crashed && !pool.isExternal(it.id) } }
        val origin = keepOrigin?.invoke()
        if (kept != null && keeper != null && origin != null) {
            pool.release(key, kept)
            keeper.keep(kept, host, origin)
        }
        pool.tabs(key).filter { pool.isExternal(it.id) }.forEach { pool.release(key, it) }
        pool.closeAll(key)
        host.close()
    }

    companion object {
        /** A stack for run [key] with a [width]×[height] host; [workspace] gives it downloads and uploads. */
        fun create(
            context: Context,
            key: String,
            width: Int,
            height: Int,
            densityDpi: Int,
            workspace: Workspace? = null,
        ): WebStack {
            val owner = context.applicationContext as? WebOwner
            val host = WebHost(context, width, height, densityDpi)
            val files = workspace?.let { WebFiles(context, it.dir, it.gate, it.tree) }
            val pool = WebTabPool(context, host) { tab ->
                files?.downloads?.let { d -> tab.onDownload = { url, agent, disposition, mime, _ -> d.start(url, agent, disposition, mime) } }
            }
            return WebStack(context, key, host, pool, files, owner?.pageKeeper)
        }
    }
}
