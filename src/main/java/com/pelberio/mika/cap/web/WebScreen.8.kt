package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPoint
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpGeometry
import com.pelberio.mika.core.cap.web.cdp.mouseMove
import com.pelberio.mika.core.cap.web.cdp.wheelInPlace
import com.pelberio.mika.core.uistate.ActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * [WebPort] — 给 LLM 操作的 WebView。
 */
class WebScreen : WebPort {

    /** 输入可能已抵达页面，但无法证实。 */
    private class InputUncertain : Exception()

    private sealed interface Ready {
        class Fail(val result: ActionResult) : Ready
        class Tab(val tab: WebTab) : Ready
    }

    internal sealed interface Spot {
        class At(val x: Double, val y: Double, val relocatedTo: String?) : Spot
        class Fail(val result: ActionResult) : Spot
    }

    override suspend fun idleScroll(fraction: Double): Boolean {
        // A borrowed tab, or one that is not ready, is never scrolled.
        val tab = (ready() as? Ready.Tab)?.tab?.takeIf { !borrowed(it) } ?: return false
        val shown = withContext(Dispatchers.Main) { tab.view.isShown }
        if (!shown) return false
        // 焦点在输入框上时不滚动
        if (script(tab).fieldValue(null) !is FieldValue.NotAField) return false
        val (w, h) = viewSize(tab)
        // The distance is a share of the view height. For example, h=2000 and fraction=-0.3 gives
        // 600 px upward. A tiny fraction that rounds to 0 reports no scroll.
        val distance = (h * abs(fraction)).roundToInt()
        if (distance < 1) return false
        val down = fraction > 0.0
        // The wheel is tried only when wheelable. The distance is divided by the CSS scale k so
        // the wheel moves the same number of view pixels as the swipe fallback.
        val wheeled = wheelable(tab) && try {
            cdp(tab, "idle wheel") {
                val k = cssScale(tab)
                wheelInPlace(
                    CdpGeometry.toCss(w / 2, k),
                    CdpGeometry.toCss(h / 2, k),
                    (if (down) distance else -distance) / k,
                )
            }
        } catch (uncertain: InputUncertain) {
            // 滚轮可能已生效：视为已滚动，避免再补一次滑动
            true
        }
        if (!wheeled) {
            // 滚轮不可用或失败 → 在视口中线上滑动
            val cy = h / 2
            // Scrolling down means the finger moves up, so the swipe starts below the centre line.
            // For example, h=2000 and distance=600 swipes from y=1300 to y=700.
            val (from, to) = if (down) {
                (cy + distance / 2) to (cy - distance / 2)
            } else {
                (cy - distance / 2) to (cy + distance / 2)
            }
            input(tab).swipe(w / 2, from, w / 2, to, 450L)
        }
        return true
    }

    override suspend fun back(): ActionResult = historyBack()

    override suspend fun historyBack(): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        val canGoBack = withContext(Dispatchers.Main) { tab.view.canGoBack() }
        // With no history, this fails directly without running verification.
        if (!canGoBack) return ActionResult.Failed("no_history")
        return verified(tab) {
            withContext(Dispatchers.Main) { tab.view.goBack() }
            true
        }
    }

    override suspend fun pressKey(keyCode: Int): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        if (keyCode !in ALLOWED_KEYS) return ActionResult.Failed("key_not_allowed")
        return verified(tab) { input(tab).pressKey(keyCode) }
    }

    override suspend fun hover(at: WebPoint): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        // Hover needs devtools, so this fails before resolving the point.
        if (devtools(tab) == null) return ActionResult.Failed("devtools_unavailable")
        val p = when (val c = cssPoint(tab, at)) {
            is Spot.Fail -> return c.result
            is Spot.At -> c
        }
        return verified(tab, p.relocatedTo, "devtools_unavailable") {
            cdp(tab, "hover") { mouseMove(p.x, p.y) }
        }
    }
}
