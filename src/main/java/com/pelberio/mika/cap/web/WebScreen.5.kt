package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ActionResult
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

class WebScreen(
    private val currentTab: () -> WebTab?,
    private val clock: () -> Long = System::currentTimeMillis,
) : WebPort {

    companion object {
        private val STALE = ActionResult.Failed(
            reason = "失去目标页面：当前页面元素已变，快照对应的元素找不到了（点了会点错地方）",
            hint = "重新用 web.snapshot 拿新的 ref/bbox，再对新结果操作",
        )
    }

    override suspend fun tapRef(ref: String?, snapshotId: String?): ActionResult {
        val tab = when (val s = ready()) { is Ready.Fail -> return s.result; is Ready.Tab -> s.tab }
        // A ref that no longer resolves is reported as STALE rather than clicked.
        val target = resolve(tab, ref, snapshotId) ?: return STALE
        val p = when (val reach = reachable(tab, target)) { is Reach.Blocked -> return reach.result; is Reach.Point -> reach }
        val rect = target.relocatedTo
        return verified(tab, rect) { click(tab, p); true }
    }

    override suspend fun tapXY(x: Int, y: Int): ActionResult {
        val tab = when (val s = ready()) { is Ready.Fail -> return s.result; is Ready.Tab -> s.tab }
        return verified(tab) {
            val ok = cdp(tab, "click") { tr ->
                tr.move(x, y, steps = 4); tr.pause(10); tr.down(x, y)
                tr.pause(50); tr.up(x, y)
            }
            // When the CDP click reports failure, fall back to a plain input tap at the same
            // point.
            if (!ok) input(tab).tap(x, y)
            true
        }
    }

    /**
     * 等页面"变一下"。
     *
     * 看三样指纹，任一变了就返回 true：地址（跳转）/ loading 标志 /
     * 结构改变计数（`PageScript.mutationCount`），都只跟这次等待开始时的值比。
     * 超时没变就返回 false。没有可用的标签页（没有、已崩溃或正有弹框）时，等满超时后返回 false。
     *
     * @param timeoutMs 超时毫秒。
     * @return true=等到页面变了，false=超时没变。
     */
    override suspend fun awaitChange(timeoutMs: Long): Boolean {
        val tab = currentTab() ?: run { delay(timeoutMs.coerceAtLeast(0)); return false }
        // A crashed tab or open dialog here gives no baseline, so this waits out the timeout and
        // reports no change; the same states seen inside the loop count as a change.
        if (tab.crashed || tab.dialogs.current != null) { delay(timeoutMs.coerceAtLeast(0)); return false }
        val s = script(tab)
        val deadline = clock() + timeoutMs
        // 结构计数基线：之后只看计数有没有变。
        val baseTicks = s.mutationCount()
        val base = url(tab) to tab.loading
        // If reading the baseline used up the timeout, or timeoutMs was zero or negative, return
        // before sleeping at all.
        if (clock() >= deadline) return false
        delay(100)
        while (true) {
            // 弹框/崩溃算"页面变了"，直接返回
            if (tab.crashed || tab.dialogs.current != null) return true
            // URL and loading flag are compared as a pair, so a reload that only flips loading
            // still counts.
            if ((url(tab) to tab.loading) != base) return true
            if (s.mutationCount() != baseTicks) return true
            if (clock() >= deadline) return false
            delay(100)
        }
    }

    // ─── 内部 ───

    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        class Fail(val result: ActionResult) : Ready
    }

    /** 可达探测结果：一个可点的点，或一个失败结果。 */
    private sealed interface Reach {
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
        class Blocked(val result: ActionResult) : Reach
    }

}
