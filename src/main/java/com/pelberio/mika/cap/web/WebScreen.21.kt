package com.pelberio.mika.cap.web

import android.util.Log
import com.pelberio.mika.cap.web.cdp.NetworkTracker
import com.pelberio.mika.core.cap.web.SettlePolicy
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.cap.web.cdp.CdpTimeoutException
import com.pelberio.mika.core.cap.web.cdp.InputOutcome
import com.pelberio.mika.core.cap.web.cdp.InputPacing
import com.pelberio.mika.core.cap.web.cdp.InputTrack
import com.pelberio.mika.core.cap.web.cdp.input
import com.pelberio.mika.core.uistate.ActionResult
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class WebScreen(
    /** Time source for the settle and quiet-wait deadlines. */
    private val clock: () -> Long,
    private val pacing: InputPacing,
) : WebPort {

    /**
     * Keyed weakly by tab, so an entry goes away with its tab. The stored session is compared by
     * identity, so a newly opened session for the same tab is used again.
     */
    private val inputStuck = WeakHashMap<WebTab, CdpSession>()

    /**
     * DevTools input failed after it was sent — replaying via native WebView input
     * could double-send navigation/text, so it is not retried.
     */
    private class InputUncertain : Exception()

    /**
     * Outcome of reaching a target: either a point to touch, or a result that blocks the action.
     */
    private sealed interface Reach {
        /**
         * [x]/[y] are screen coordinates for native input; [cssX]/[cssY] are CSS viewport
         * coordinates for DevTools input.
         */
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach

        /** The target cannot be reached; [result] is reported instead of acting. */
        class Blocked(val result: ActionResult) : Reach
    }

    /**
     * Waits for the page to settle. With a network tracker (one is created when none is given),
     * [SettlePolicy] combines DOM quiet with network idle; without one, only DOM quiet is awaited
     * and null is returned.
     */
    internal suspend fun settle(tab: WebTab, net: NetworkTracker? = null): Boolean? {
        val n = net ?: NetworkTracker.of(tab, clock)
        if (n != null) {
            return SettlePolicy.settle(
                clock,
                { cap -> awaitQuiet(tab, quietMs = 500, capMs = cap) },
                { n.isIdle() },
                3_000,
                5_000,
                100,
            )
        }
        // Without a tracker, the page needs 500 ms of DOM quiet within a 3 s cap.
        awaitQuiet(tab, quietMs = 500, capMs = 3_000)
        return null
    }

    /**
     * Polls until the DOM mutation count and URL have stayed unchanged for [quietMs] while the tab
     * is not loading. True also when a dialog is showing; false when the tab crashed or [capMs]
     * ran out.
     */
    private suspend fun awaitQuiet(tab: WebTab, quietMs: Long, capMs: Long): Boolean {
        // A showing dialog ends the wait at once instead of running out the cap.
        if (tab.dialogs.current != null) return true
        val s = script(tab)
        val deadline = clock() + capMs
        var lastMut = s.mutationCount()
        var lastUrl = url(tab)
        // The quiet period starts now, so even an idle page waits at least quietMs.
        var since = clock()
        while (true) {
            delay(100)
            if (tab.crashed) return false
            if (tab.dialogs.current != null) return true
            val m = s.mutationCount()
            val u = url(tab)
            val now = clock()
            // Any DOM mutation or URL change restarts the quiet period.
            if (m != lastMut || u != lastUrl) {
                lastMut = m
                lastUrl = u
                since = now
            }
            // A loading tab never counts as quiet. The quiet check runs before the deadline check,
            // so quiet seen on the last poll still wins. With 500 ms quiet and 100 ms polls, that
            // is about five unchanged polls in a row.
            if (!tab.loading && now - since >= quietMs) return true
            if (now >= deadline) return false
        }
    }

    /**
     * Sends one input gesture over DevTools. False means nothing was sent and native input has to
     * carry it; [InputUncertain] is thrown when the input may already have reached the page.
     */
    private suspend fun cdp(tab: WebTab, what: String, send: suspend InputTrack.() -> Unit): Boolean {
        val cdp = devtools(tab) ?: return false
        return when (val o = cdp.input(3_000, pacing, send)) {
            is InputOutcome.Done -> true
            // A handshake is not input: the page never moved under the finger.
            is InputOutcome.NotSent -> {
                stuckIfTimedOut(tab, cdp, o.error)
                Log.w("MikaWebScreen", "devtools $what not sent, using native input", o.error)
                false
            }

            is InputOutcome.Uncertain -> {
                stuckIfTimedOut(tab, cdp, o.error)
                Log.w("MikaWebScreen", "devtools $what failed after sending input; not retrying", o.error)
                // Throwing instead of returning false keeps the caller from replaying the gesture
                // through native input.
                throw InputUncertain()
            }
        }
    }

    /**
     * Whether this page takes wheel events injected over DevTools. Mobile-emulated pages never do;
     * for the others the WebView is inspected on the main thread.
     */
    private suspend fun wheelable(tab: WebTab): Boolean {
        return !tab.devtools.isMobile(tab) && withContext(Dispatchers.Main) {
            val vw = tab.content.getWebViewClient().viewportWidth()
            val layout = tab.content.width
            when {
                // A viewport width of zero is treated as unknown, so no wheel events are injected.
                vw == 0 -> false
                layout > 0 && layout <= vw -> true
                vw >= tab.content.width -> true
                else -> false
            }
        }
    }

    /**
     * Returns null when there is no usable session, which sends the caller to native input.
     */
    private fun devtools(tab: WebTab): CdpSession? {
        // A session that fails to open or is already closed counts as none.
        val cdp = try {
            tab.devtools.session(tab)
        } catch (_: Throwable) {
            null
        }?.takeUnless { it.closed.value }
        // A session already marked stuck for this tab is not used for input again.
        return cdp?.takeIf { synchronized(inputStuck) { inputStuck[tab] !== it } }
    }

    /**
     * After a timeout a late reply could be matched to the next gesture, so the session is marked
     * as stuck for this tab.
     */
    private fun stuckIfTimedOut(tab: WebTab, cdp: CdpSession, e: Throwable) {
        // Only a timeout marks the session as stuck. Other errors leave it usable for the next
        // gesture.
        if (e is CdpTimeoutException) synchronized(inputStuck) { inputStuck[tab] = cdp }
    }

    /**
     * Clicks the reached point over DevTools; when nothing could be sent that way, taps its
     * screen coordinates with native input.
     */
    private suspend fun click(tab: WebTab, p: Reach.Point) {
        // The DevTools path uses CSS coordinates and the native tap uses screen coordinates. The
        // gesture goes native only when DevTools sent nothing.
        if (!cdp(tab, "click") { cdpClick(p) }) input(tab).tap(p.x, p.y)
    }
}
