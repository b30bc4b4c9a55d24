package com.pelberio.mika.cap.web

import com.pelberio.mika.cap.web.cdp.WebDevtools
import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import com.pelberio.mika.core.cap.web.TabInfo
import com.pelberio.mika.core.cap.web.WebTabCrashed

/**
 * The agent's tabs, per task: each task has its tabs and one current tab. Tabs handed over to
 * the user are [isLocked]; tabs borrowed from the user's own browser are [isExternal]. All calls
 * on the main thread.
 */
class WebTabPool(
    context: Context,
    private val host: WebHost,
    /** Serve app content (assets) to the tabs at their own addresses. */
    private val loaders: List<WebViewAssetLoader> = emptyList(),
    /** Sets up each new tab (its download handling). */
    private val onNewTab: (WebTab) -> Unit = {},
) {
    private val devtools: TabDevtools = (context.applicationContext as? WebOwner)?.webDevtools ?: WebDevtools { null }

    private class Task(val tabs: MutableList<WebTab> = mutableListOf(), var current: WebTab? = null, var crashed: String? = null)

    private val tasks = mutableMapOf<String, Task>()
    private val locked = mutableSetOf<String>()
    private val external = mutableSetOf<String>()
    private var counter = 0

    private fun task(id: String) = tasks.getOrPut(id) { Task() }

    /** The task's current tab, crashed or not; null when it has none. */
    fun current(taskId: String): WebTab? = tasks[taskId]?.current

    /** The tabs of [taskId], in opening order. */
    fun tabs(taskId: String): List<WebTab> = tasks[taskId]?.tabs.orEmpty()

    /** The id of a tab of [taskId] that crashed and left the task without a current tab. */
    fun crashedTab(taskId: String): String? {
        val t = tasks[taskId] ?: return null
        val cur = t.current
        if (cur != null && cur.crashed) {
            t.crashed = cur.id
            drop(t, cur)
        }
        return t.crashed?.takeIf { t.current == null }
    }

    fun isLocked(tabId: String): Boolean = tabId in locked
    fun isExternal(tabId: String): Boolean = tabId in external

    /** Hands [tabId] to the user ([lock]) or takes it back. */
    fun setLocked(tabId: String, lock: Boolean) {
        if (lock) locked += tabId else locked -= tabId
    }

    /** A new tab of [taskId] that does not become current (background reads). */
    fun acquire(taskId: String): WebTab = newTab().also { task(taskId).tabs += it }

    /** Opens a new tab for [taskId] and makes it current. */
    fun open(taskId: String): WebTab {
        val t = task(taskId)
        val tab = newTab()
        t.tabs += tab
        t.current = tab
        t.crashed = null
        host.shown = tab
        return tab
    }

    /** Adds a user's tab to [taskId] as its current one, marked external. */
    fun adopt(taskId: String, tab: WebTab) {
        val t = task(taskId)
        if (tab !in t.tabs) t.tabs += tab
        t.current = tab
        external += tab.id
    }

    /** Makes an adopted tab the pool's own, to be destroyed with the task. */
    fun own(tabId: String) {
        external -= tabId
    }

    /** Removes an external tab from [taskId] without destroying it. */
    fun release(taskId: String, tab: WebTab) {
        val t = tasks[taskId] ?: return
        t.tabs -= tab
        if (t.current === tab) t.current = t.tabs.lastOrNull()
        external -= tab.id
    }

    fun switch(taskId: String, tabId: String): WebTab? {
        val t = tasks[taskId] ?: return null
        val tab = t.tabs.firstOrNull { it.id == tabId } ?: return null
        t.current = tab
        if (!isExternal(tab.id)) host.shown = tab
        return tab
    }

    /** Destroys [tab] (an external tab is only let go). */
    fun destroy(tab: WebTab) {
        tasks.values.forEach { t -> if (tab in t.tabs) drop(t, tab) }
        locked -= tab.id
        if (!external.remove(tab.id)) runCatching { tab.view.destroy() }
        if (host.shown === tab) host.shown = null
    }

    /** Destroys every tab of [taskId]. */
    fun closeAll(taskId: String) {
        tasks.remove(taskId)?.tabs?.toList()?.forEach { destroy(it) }
    }

    /** Destroys every tab of every task. */
    fun close() {
        tasks.keys.toList().forEach { closeAll(it) }
    }

    private fun drop(t: Task, tab: WebTab) {
        t.tabs -= tab
        if (t.current === tab) t.current = t.tabs.lastOrNull()
    }

    private fun newTab(): WebTab = WebTab("t${++counter}", host.newView(), devtools).also { tab ->
        if (loaders.isNotEmpty()) tab.client.intercept = { request ->
            loaders.firstNotNullOfOrNull { it.shouldInterceptRequest(request.url) }
        }
        onNewTab(tab)
    }
}

/** Where a navigation goes: the [tab], and whether it was [opened] for it. */
internal class Placed(val tab: WebTab, val opened: Boolean)

/** The tab a navigation of [task] uses: a new one when asked or when there is none usable. */
internal fun navigateTab(pool: WebTabPool, task: String, newTab: Boolean, screen: WebScreen): Placed {
    val cur = pool.current(task)
    if (!newTab && cur != null && !cur.crashed && !screen.borrowed(cur)) return Placed(cur, false)
    return Placed(pool.open(task), true)
}

/** The screen's task's tabs. */
internal fun listTabs(pool: WebTabPool, screen: WebScreen): List<TabInfo> {
    val task = screen.task ?: return emptyList()
    val cur = pool.current(task)
    return pool.tabs(task).map { TabInfo(it.id, it.url.orEmpty(), it.title, it === cur) }
}

/** Makes [tabId] the screen's task's current tab. */
internal fun switchIn(pool: WebTabPool, screen: WebScreen, tabId: String): TabInfo {
    val task = screen.task ?: throw IllegalArgumentException("no such tab: $tabId")
    val tab = pool.switch(task, tabId) ?: throw IllegalArgumentException("no such tab: $tabId")
    if (tab.crashed) throw WebTabCrashed(tab.id)
    return TabInfo(tab.id, tab.url.orEmpty(), tab.title, true)
}

/** Closes [tabId] of the screen's task; false when it has no such tab. */
internal fun closeIn(pool: WebTabPool, screen: WebScreen, tabId: String): Boolean {
    val task = screen.task ?: return false
    val tab = pool.tabs(task).firstOrNull { it.id == tabId } ?: return false
    pool.destroy(tab)
    return true
}
