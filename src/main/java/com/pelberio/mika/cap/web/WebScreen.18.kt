package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.ElementProbe
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.Relocation
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.relocate
import kotlin.math.roundToInt

class WebScreen : WebPort {

    /** Counter for internal reads, so each one gets its own stable key. */
    private var internalReads = 0

    private val history = ArrayDeque<Snap>()

    /** Whether a target can be acted on: a screen point to use, or the failure to return. */
    private sealed interface Reach {
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
        class Blocked(val result: ActionResult) : Reach
    }

    /** Resolve `@eN` [ref] against [snapshotId] to the target to act on, or null.
     *
     *  While the snapshot's own node still answers, it is used as is. Otherwise the tab is
     *  read again and the element relocated in that fresh read, naming it as relocated. */
    private suspend fun resolve(tab: WebTab, ref: String, snapshotId: String): Target? {
        val prior = synchronized(history) { history.firstOrNull { it.id == snapshotId } }
        val key = prior?.key
        // The snapshot must have been taken on this very tab object and hold a key; otherwise
        // nothing is resolved.
        if (prior == null || prior.tab !== tab || key == null) return null
        // Refs are one-based, so "@e3" selects element index 2; a ref without a number after "@e"
        // yields null.
        val idx = ref.removePrefix("@e").toIntOrNull()?.minus(1) ?: return null
        val element = prior.snapshot.elements.getOrNull(idx) ?: return null
        val script = script(tab)

        val locator = prior.pageRef(ref)
        if (locator != null) {
            if (script.centerOf(locator, key) != null) {
                return Target(key, locator, element, null, prior.scale)
            }
        } else {
            // Elements without a page ref go through their devtools anchor; if that fails, control
            // falls through to a fresh read.
            devtoolsTarget(tab, prior, ref, key, element, null)?.let { return it }
        }

        // The element is no longer where the snapshot left it: take a fresh read and
        // relocate it there, acting under the fresh read's key.
        val freshKey = "w${tab.id}-r${++internalReads}"
        val fresh = read(tab, freshKey, freshKey, fuse = true)
        // Relocation is scaled by the shorter side of the fresh view; 1280×720 gives 720.
        val side = minOf(fresh.snapshot.width, fresh.snapshot.height)
        val found = relocate(prior.locators[idx], prior.locators, fresh.locators, side)
            as? Relocation.Found ?: return null
        val nowRef = "@e${found.index + 1}"
        val now = fresh.snapshot.elements[found.index]
        val freshRef = fresh.pageRef(nowRef)
            ?: return devtoolsTarget(tab, fresh, nowRef, freshKey, now, now.name)
        // The relocated element must still answer under the fresh key, or nothing is returned.
        if (script.centerOf(freshRef, freshKey) == null) return null
        return Target(freshKey, freshRef, now, now.name, fresh.scale)
    }

    /** A devtools-located target for [element], whose snapshot `@eN` [ref] has an anchor in
     *  [snap]; null when there is no anchor, no devtools session, or the probe cannot place it. */
    private suspend fun devtoolsTarget(
        tab: WebTab,
        snap: Snap,
        ref: String,
        key: String,
        element: UiElement,
        relocatedTo: String?,
    ): Target? {
        val anchor = snap.anchors[ref] ?: return null
        val probe = ElementProbe(tab.devtools.session(tab) ?: return null)
        val p = probe.locate(anchor) ?: return null
        val (vw, vh) = viewSize(tab)
        // CSS pixels times the snapshot scale give screen pixels; 100.4 at scale 2 rounds to 201.
        val x = (p.x * snap.scale).roundToInt()
        val y = (p.y * snap.scale).roundToInt()
        // The bounds are half-open, so a point at x == vw counts as offscreen.
        val onScreen = x in 0 until vw && y in 0 until vh
        // The probed position in CSS pixels, rounded.
        val midCss = p.x.roundToInt() to p.y.roundToInt()
        return Target(
            key = key,
            ref = "devtools:${anchor.backendId}",
            element = element,
            relocatedTo = relocatedTo,
            scale = snap.scale,
            devtools = true,
            // The screen point is kept only while it lies inside the view.
            point = if (onScreen) x to y else null,
            covered = p.onTop == false,
            cssPoint = midCss,
        )
    }

    private suspend fun reachable(tab: WebTab, t: Target): Reach {
        if (t.devtools) { // devtools already computed visibility + a screen point
            val point = t.point
            val css = t.cssPoint
            // A missing point reports "offscreen" even when the element is also covered.
            return if (point != null && css != null) {
                if (t.covered) Reach.Blocked(ActionResult.Failed("obscured"))
                else Reach.Point(point.first, point.second, css.first, css.second)
            } else {
                Reach.Blocked(ActionResult.Failed("offscreen"))
            }
        }
        return when (val hit = script(tab).hitTest(t.ref, t.key)) {
            is HitResult.Hit -> Reach.Point(px(hit.x, t.scale), px(hit.y, t.scale), hit.x, hit.y)
            is HitResult.Obscured -> Reach.Blocked(
                ActionResult.Failed(
                    "obscured",
                    hit.byName.takeIf { it.isNotBlank() }?.let { "Covered by 「$it」." },
                ),
            )
            HitResult.Offscreen -> Reach.Blocked(ActionResult.Failed("offscreen"))
            // A node the page no longer has means the snapshot's refs are outdated.
            HitResult.Gone -> Reach.Blocked(STALE)
        }
    }

    private companion object {
        private val STALE = ActionResult.Failed(
            "stale", "That snapshot is gone — take a fresh one.",
        )
    }
}
