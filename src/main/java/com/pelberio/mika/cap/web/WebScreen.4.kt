package com.pelberio.mika.cap.web

import android.graphics.Bitmap
import com.pelberio.mika.core.cap.web.WebBarrier
import com.pelberio.mika.core.cap.web.WebFacts
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenDiagnosis
import com.pelberio.mika.core.uistate.ScreenFacts
import com.pelberio.mika.core.visual.FrameGrid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class WebScreen(
    /** 当前 tab。 */
    private val currentTab: () -> WebTab?,
    /** 后备帧来源：latestFrame。 */
    private val host: WebHost,
    /** 借入 tab（池内）≠ 本页拥有（pool==null）。决定截图走 view 还是宿主帧。 */
    private val pool: WebTabPool? = null,
) : WebPort {

    // 屏图：借入且未崩的 tab 走视图截图，否则取宿主最新帧；再在 IO 上算栅格。
    override suspend fun frameGrid(): FrameGrid? {
        // A tab owned by this page (pool null) is never borrowed, so it always falls to the host
        // frame even when alive.
        val tab = currentTab()?.takeIf { !it.crashed && borrowed(it) }
        // If the chosen source yields no bitmap, the other source is not tried and the grid is
        // null.
        val bmp = (if (tab != null) viewFrame(tab) else withContext(Dispatchers.IO) { host.latestFrame() })
            ?: return null
        // 栅格计算放 IO，避免卡主线程。
        return withContext(Dispatchers.IO) { frameGridFrom(bmp) }
    }

    // 借入 tab：由池标记为外部持有。
    internal fun borrowed(tab: WebTab) = pool?.isExternal(tab.id) == true

    // 视图渲染图。Main 内：view.draw 必须在 UI 线程。
    private suspend fun viewFrame(tab: WebTab): Bitmap? =
        withContext(Dispatchers.Main) { viewFrameWork(tab) }

    // 逐步拨回页面缩放，最多 12 步；每步后等待过渡落定再复检。
    private suspend fun unzoom(tab: WebTab) {
        if (!pinched(tab)) return
        repeat(12) {
            val more = withContext(Dispatchers.Main) { unzoomMore(tab) }
            delay(120)          // 缩放过渡异步，判定前须等落定
            if (!more) return
            // Stops early once pinched reads false; a timed-out probe also counts as false. Twelve
            // rounds mean at most 1.44 s of delays.
            if (!pinched(tab)) return
        }
    }
    // 页面是否处于缩放状态；超时视为未缩放。
    private suspend fun pinched(tab: WebTab) = withTimeoutOrNull(480) { pinchedRaw(tab) }?.trim('"') == "1"

    // 屏幕判定：等页面静止、读快照与页面事实，交由 WebBarrier 归类。
    override suspend fun checkScreen(): ScreenCheck {
        // A missing or crashed tab skips all page work and is classified from blank facts with no
        // package name.
        val tab = currentTab()?.takeIf { !it.crashed }
            ?: return ScreenDiagnosis.classify(ScreenFacts(null, false, 0, false, emptyList(), emptyList(), false))
        val stable = awaitQuiet(tab, 500, 3000)
        val snap = read(tab, null, "w${tab.id}-check").snapshot
        // 有对话框敞开时不执行页面脚本，直接用空事实。
        val m = if (tab.dialogs.current != null) PageFacts(false, emptyList()) else script(tab).facts()
        return WebBarrier.classify(
            WebFacts(
                ScreenFacts(snap.packageName, true, snap.elements.count { it.meaningful }, !stable, emptyList(), snap.elements.map { it.name }.filter { it.isNotBlank() }, m.passwordField),
                tab.httpErrorStatus,
                m.frameUrls,
                snap.packageName,
            )
        )
    }
    /**
     * With no tab or a crashed tab there is nothing to wait on, so this reports stable at once
     * instead of failing the wait.
     */
    override suspend fun waitStable(timeoutMs: Long): Boolean = currentTab()?.takeIf { !it.crashed }?.let {
        awaitQuiet(it, 500, timeoutMs)
    } ?: true
}
