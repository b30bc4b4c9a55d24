package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ActionResult
import kotlinx.coroutines.delay

class WebScreen : WebPort {

    companion object {
        /**
         * Shared failure for any ref that no longer resolves against the given snapshot; the retry
         * hint tells the caller to take a new snapshot.
         */
        private val STALE = ActionResult.Failed(
            message = "快照已过期，重新 snapshot 后用新 ID",
            errorClass = "StaleSnapshot",
            retryHint = "SnapshotExpired",
        )
    }

    /** [reachable] 的结果：可点的坐标，或挡住点击的失败结果。 */
    internal sealed interface Reach {
        /** 设备坐标 [x]/[y]（[input] 注入用）+ CSS 坐标 [cssX]/[cssY]。 */
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
        /** [result] 是目标不可达时直接返回给调用方的结果。 */
        class Blocked(val result: ActionResult) : Reach
    }

    /**
     * Outcome of ready(): either the tab to act on, or a failure result returned unchanged to the
     * caller.
     */
    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        /** [result] 是未就绪时直接返回给调用方的结果。 */
        class Fail(val result: ActionResult) : Ready
    }

    override suspend fun doubleTapRef(refId: String?, snapshotId: String?): ActionResult {
        val r = ready()
        if (r is Ready.Fail) return r.result
        // Ready has only these two variants, so after the Fail check this cast cannot fail.
        val tab = (r as Ready.Tab).tab
        val t = resolve(tab, refId, snapshotId) ?: return STALE
        // CDP gets CSS coordinates while the native fallback gets device coordinates; a Blocked
        // result goes back unchanged.
        return when (val hit = reachable(tab, t)) {
            is Reach.Point -> verified(tab, t.relocatedTo) {
                // CDP 双击失败时退回原生的两次点击
                if (!cdp(tab, "double click", { it.doubleClick(hit.cssX, hit.cssY) })) nativeDoubleTap(tab, hit.x, hit.y)
                true
            }
            is Reach.Blocked -> hit.result
        }
    }

    override suspend fun doubleTapXY(x: Int, y: Int): ActionResult {
        val r = ready()
        if (r is Ready.Fail) return r.result
        val tab = (r as Ready.Tab).tab
        return verified(tab) {
            // CDP 双击失败时退回原生的两次点击
            if (!cdp(tab, "double click", { doubleClick(it, tab, x, y) })) nativeDoubleTap(tab, x, y)
            true
        }
    }

    /**
     * Fallback double tap: two separate taps at device coordinates, 120 ms apart.
     */
    private suspend fun nativeDoubleTap(tab: WebTab, x: Int, y: Int) {
        input(tab).tap(x, y)
        delay(120)
        input(tab).tap(x, y)
    }

    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult {
        val r = ready()
        if (r is Ready.Fail) return r.result
        val tab = (r as Ready.Tab).tab
        return verified(tab) { input(tab).swipe(x1, y1, x2, y2, durationMs); true }
    }
}
