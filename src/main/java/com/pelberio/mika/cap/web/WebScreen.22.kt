package com.pelberio.mika.cap.web

import android.view.KeyEvent
import com.pelberio.mika.core.cap.web.ElementProbe
import com.pelberio.mika.core.cap.web.WebPoint
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpGeometry
import com.pelberio.mika.core.cap.web.cdp.InputOutcome
import com.pelberio.mika.core.cap.web.cdp.InputTrack
import com.pelberio.mika.core.cap.web.cdp.input as cdpInput
import com.pelberio.mika.core.cap.web.cdp.viewportCssWidth
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ElementLocator
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.ScreenSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class WebScreen : WebPort {

    private var counter = 0

    /** Scale between the tab's view width and the page's CSS viewport width. */
    private suspend fun InputTrack.cssScale(tab: WebTab): Double =
        CdpGeometry.scale(viewSize(tab).first, viewportCssWidth())

    /** Where a request points in CSS space, or why it cannot be used. */
    private sealed interface Spot {
        /** The CSS point, plus the ref the target was relocated to, if any. */
        class At(val x: Double, val y: Double, val relocatedTo: String?) : Spot

        class Fail(val result: ActionResult) : Spot
    }

    private suspend fun cssPoint(tab: WebTab, at: WebPoint): Spot = when (at) {
        is WebPoint.Ref -> {
            // A ref that can no longer be resolved means the snapshot it came from is out of date.
            val target = resolve(tab, at.ref, at.snapshotId)
                ?: return Spot.Fail(STALE)
            when (val reach = reachable(tab, target)) {
                is Reach.Point -> Spot.At(reach.cssX.toDouble(), reach.cssY.toDouble(), target.relocatedTo)
                is Reach.Blocked -> Spot.Fail(reach.result)
            }
        }
        is WebPoint.Xy -> {
            // The given point becomes CSS once the page's scale is known.
            val dev = devtools(tab)
            // The scale is read with a 3000 ms limit, and any outcome other than Done counts as no
            // scale, the same as having no devtools.
            val scale = dev?.let { (cdpInput(it, 3000L) { cssScale(tab) } as? InputOutcome.Done)?.value }
            if (scale == null) Spot.Fail(ActionResult.Failed("devtools_unavailable"))
            else Spot.At(CdpGeometry.toCss(at.x, scale), CdpGeometry.toCss(at.y, scale), null)
        }
    }

    /**
     * Tab reads are switched to the main thread, so callers on any dispatcher can use them.
     */
    private suspend fun url(tab: WebTab): String = withContext(Dispatchers.Main) { urlOf(tab) }

    private suspend fun title(tab: WebTab): String = withContext(Dispatchers.Main) { titleOf(tab) }

    private suspend fun viewSize(tab: WebTab): Pair<Int, Int> =
        withContext(Dispatchers.Main) { viewSizeOf(tab) }

    /** Outcome of focusing a target: the target, or why it failed. */
    private sealed interface Focus {
        /**
         * The target may be null, and then there is no relocated ref.
         */
        class Ok(val target: Target?) : Focus {
            val relocatedTo: String?
                get() = target?.relocatedTo
        }
        class Fail(val result: ActionResult) : Focus
    }

    private class InputUncertain : Exception()

    data class KeepMark(val tabId: String, val reason: String)

    private data class PageState(val url: String?, val mutations: Long, val fingerprint: Int)

    /** A reachable point with its CSS coordinates, or why the target cannot be reached. */
    private sealed interface Reach {
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
        class Blocked(val result: ActionResult) : Reach
    }

    /** A usable tab, or why there is none. */
    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        class Fail(val result: ActionResult) : Ready
    }


    /** A captured snapshot and the tab it was taken from. */
    private class Snap(
        val id: String,
        val tab: WebTab,
        val key: String?,
        val snapshot: ScreenSnapshot,
        val locators: List<ElementLocator>,
        val scale: Double,
        val mutations: Long,
        /** Ref to page ref; when null, refs are used as they are. */
        val pageRefs: Map<String, String>? = null,
        /** Ref to the backend id that named it. */
        val backendIds: Map<String, Int> = emptyMap(),
        /** Element anchors by ref. */
        val anchors: Map<String, ElementProbe.Anchor> = emptyMap(),
    ) {
        /**
         * With no map every ref passes through unchanged, but once a map exists a ref missing from
         * it yields null rather than itself.
         */
        fun pageRef(ref: String): String? = if (pageRefs == null) ref else pageRefs[ref]
    }

    /**
     * Rounds to the nearest device pixel, with ties going up: css 100 at scale 2.625 gives 262.5,
     * which becomes 263.
     */
    private fun px(css: Int, scale: Double): Int = (css * scale).roundToInt()

    /**
     * Synchronized so that concurrent callers never get the same id. The first id handed out is 1.
     */
    @Synchronized
    private fun nextId(): Int = ++counter

    companion object {
        val UNCERTAIN = ActionResult.Failed("input_uncertain")

        val ALLOWED_KEYS = setOf(
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL,
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MOVE_END,
            KeyEvent.KEYCODE_A,
        )

        val BACKSPACE = KeyCombo("1", "IN_BACK")
        val SELECT_ALL = KeyCombo("a", "IN_META")

        /**
         * Shared by every instance, so at most two background reads run at once across the whole
         * process.
         */
        val backgroundReads = Semaphore(2)

        val STALE = ActionResult.Failed("stale_snapshot")

        private val BLANK = Regex("\\s+")

        /** Replaces each whitespace run with a single space and trims the result. */
        fun collapse(s: String): String = BLANK.replace(s, " ").trim()
    }
}
