package com.pelberio.mika.cap.web

import com.pelberio.mika.cap.web.cdp.NetworkTracker
import com.pelberio.mika.core.cap.web.CapturedResponse
import com.pelberio.mika.core.cap.web.DevtoolsUnavailable
import com.pelberio.mika.core.cap.web.DownloadInfo
import com.pelberio.mika.core.cap.web.SiteModeResult
import com.pelberio.mika.core.cap.web.WaitKind
import com.pelberio.mika.core.cap.web.WaitOutcome
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebTabCrashed
import com.pelberio.mika.core.cap.web.WebTabHandedOver
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Drives the current web tab: site mode, network captures, waiting on page
// state, and blob and download lookups.
class WebScreen(
    private val currentTab: () -> WebTab?,
    private val host: WebHost,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val pool: WebTabPool? = null,
    private val taskId: String? = null,
    private val files: WebFiles? = null,
) : WebPort {

    override suspend fun captures(urlContains: String?, method: String?, sinceLastAction: Boolean): List<CapturedResponse> {
        val tab = netTab() ?: return emptyList()
        val t = NetworkTracker.of(tab, clock) ?: throw DevtoolsUnavailable()
        return t.list(urlContains, method, sinceLastAction)
    }

    override suspend fun capture(id: String): CapturedResponse? {
        val tab = netTab() ?: return null
        val t = NetworkTracker.of(tab, clock) ?: throw DevtoolsUnavailable()
        return t.get(id)
    }

    override suspend fun waitFor(kind: WaitKind, value: String?, timeoutMs: Long): WaitOutcome {
        val start = clock()
        // With no tab there is no page text, so only TEXT_ABSENT counts as met; elapsed is
        // reported as 0 and the URL as null.
        val tab = netTab() ?: return WaitOutcome(kind == WaitKind.TEXT_ABSENT, 0, null)
        if (kind == WaitKind.NETWORK_IDLE) {
            val t = NetworkTracker.of(tab, clock) ?: throw DevtoolsUnavailable()
            // The idle wait gets only what is left of the timeout after the tracker lookup.
            val ok = t.awaitIdle(timeoutMs - (clock() - start))
            return WaitOutcome(ok, clock() - start, url(tab))
        }
        // A null value becomes an empty needle, which every text contains, so TEXT_PRESENT then
        // matches at once and TEXT_ABSENT never does.
        val needle = collapse(value.orEmpty())
        val deadline = start + timeoutMs
        var matched = false
        // Poll until the condition holds or the deadline passes.
        while (true) {
            if (tab.crashed) throw WebTabCrashed(tab.id)
            matched = when (kind) {
                // URL matching uses the raw value, not the collapsed needle.
                WaitKind.URL_CONTAINS -> url(tab).orEmpty().contains(value.orEmpty(), ignoreCase = true)
                else -> {
                    dialogGuard(tab)
                    val raw = script(tab).readPage(200000, 0, false) as String
                    // Unparseable JSON or a missing "text" field reads as empty page text.
                    val text = (runCatching { Json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
                        ?.get("text") as? JsonPrimitive)?.content.orEmpty()
                    val present = collapse(text).contains(needle, ignoreCase = true)
                    // For TEXT_ABSENT, a match means the needle was not found.
                    present == (kind == WaitKind.TEXT_PRESENT)
                }
            }
            // The condition is checked once before the deadline, so a timeout of 0 still polls one
            // time.
            if (matched || clock() >= deadline) break
            delay(250)
        }
        return WaitOutcome(matched, clock() - start, url(tab))
    }

    private fun netTab(): WebTab? {
        // A crash recorded for this task is reported only when no current tab is left; otherwise
        // the current tab is checked instead.
        crashedTab()?.takeUnless { currentTab() != null }?.let { throw WebTabCrashed(it) }
        val tab = currentTab() ?: return null
        if (tab.crashed) throw WebTabCrashed(tab.id)
        if (pool?.isLocked(tab.id) == true) throw WebTabHandedOver(tab.id)
        return tab
    }

    private fun crashedTab(): String? = taskId?.let { pool?.crashedTab(it) }

    override suspend fun setSiteMode(mobile: Boolean): SiteModeResult? {
        val tab = currentTab() ?: run { crashedTab()?.let { throw WebTabCrashed(it) }; return null }
        if (tab.crashed) throw WebTabCrashed(tab.id)
        if (pool?.isLocked(tab.id) == true) throw WebTabHandedOver(tab.id)
        val u = url(tab) ?: return null
        // Accepts both http and https URLs.
        if (!u.startsWith("http")) return null
        val site = WebUrlPolicy.host(u) ?: return null
        tab.devtools.setSiteMode(site, mobile)
        // Reload the same URL so the page is fetched in the new mode.
        tab.load(u, 20000)
        if (tab.crashed) throw WebTabCrashed(tab.id)
        if (tab.lastLoadFinished) awaitQuiet(tab, 500, 3000)
        return SiteModeResult(site, tab.devtools.isMobile(tab), tab.lastLoadFinished)
    }

    override suspend fun siteMode(): String? {
        // A crashed tab yields null here instead of throwing.
        val tab = currentTab()?.takeUnless { it.crashed } ?: return null
        return if (tab.devtools.isMobile(tab)) "mobile" else "desktop"
    }

    override suspend fun downloads(): List<DownloadInfo> {
        val f = files ?: throw UnsupportedOperationException("downloads are not available yet")
        val d = f.downloads ?: throw UnsupportedOperationException("downloads are not available yet")
        return d.list() ?: throw UnsupportedOperationException("downloads are not available yet")
    }

    internal suspend fun readBlob(tab: WebTab, url: String, maxBytes: Long): PageScript.Blob =
        script(tab).readBlob(url, maxBytes)
    internal suspend fun downloadName(tab: WebTab, url: String): String? = script(tab).downloadName(url)
}
