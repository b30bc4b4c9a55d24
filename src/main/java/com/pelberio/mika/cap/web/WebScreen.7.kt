package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpGeometry
import com.pelberio.mika.core.cap.web.cdp.mouseWheel
import com.pelberio.mika.core.uistate.ActionResult
import kotlin.ranges.coerceAtLeast

class WebScreen : WebPort {
    companion object {
        private val STALE = ActionResult.Failed("snapshot_stale", "text")
    }

    private class InputUncertain : Exception()

    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        class Fail(val result: ActionResult) : Ready
    }

    override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult {
        val tab = ready().let { if (it is Ready.Fail) return it.result else (it as Ready.Tab).tab }
        val s = script(tab)
        val (w, h) = viewSize(tab)

        val t = if (ref != null && snapshotId != null) {
            resolve(tab, ref, snapshotId) ?: return STALE
        } else null
        val cx: Int
        val cy: Int
        val dist: Int
        if (t == null) {
            cx = w / 2
            cy = h / 2
            // Viewport scroll: centre of the view, 40% of its height; h = 2000 gives 800 px.
            dist = h * 4 / 10
        } else {
            if (t.devtools) {
                val p = t.point ?: return STALE
                cx = p.first
                cy = p.second
            } else {
                val c = s.centerOf(t.ref, t.key) ?: return STALE
                cx = px(c.first, t.scale)
                cy = px(c.second, t.scale)
            }
            // element height, from the 0..999 normalised bounds to view pixels
            val bh = (t.element.bounds[3] - t.element.bounds[1]) * (h - 1) / 999
            // 60% of the element height, at most half the view, at least 40 px; bounds 100..600
            // with h = 1000 give bh 500 and dist 300.
            dist = minOf(bh * 6 / 10, h / 2).coerceAtLeast(40)
        }
        val before = s.scrollState(t?.ref, t?.key ?: "default")
        // A false from cdp, or no wheel support, falls through to the swipe below.
        val moved = if (wheelable(tab)) {
            try {
                cdp(tab, "wheel") {
                    val k = cssScale(tab)
                    mouseWheel(CdpGeometry.toCss(cx, k), CdpGeometry.toCss(cy, k),
                               if (down) dist / k else -dist / k)
                }
            } catch (_: InputUncertain) {
                // the wheel may already have been dispatched; treat it as sent
                true
            }
        } else false
        if (!moved) {
            val y1: Int
            val y2: Int
            if (down) {
                // Scrolling down drags the finger upward, from below the centre to above it.
                y1 = cy + dist / 2
                y2 = cy - dist / 2
            } else {
                y1 = cy - dist / 2
                y2 = cy + dist / 2
            }
            input(tab).swipe(cx, y1, cx, y2, 300L)
        }
        // Let the page settle first so the second reading reflects where the scroll ended.
        awaitQuiet(tab, quietMs = 300L, capMs = 2000L)
        val after = s.scrollState(t?.ref, t?.key ?: "default")
        return ActionResult.Ok(
            changed = before != after,
            relocated = t?.relocatedTo != null,
            relocatedTo = t?.relocatedTo,
        )
    }

}
