package com.pelberio.mika.cap.web

import android.util.Log
import com.pelberio.mika.core.cap.web.ElementProbe
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.uistate.ElementLocator
import com.pelberio.mika.core.uistate.PageDialog
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.WebInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The [WebPort] over the current [WebTab]: snapshots of the rendered page,
 * optionally fused with CDP structure, and screenshots of the page or, when
 * no usable tab is shown, of the host's latest frame.
 */
class WebScreen(
    private val currentTab: () -> WebTab?,
    private val host: WebHost,
) : WebPort {

    override suspend fun screenshotPng(): ByteArray? {
        // Only a live tab that is borrowed by this screen is captured directly.
        val t = currentTab()
        val tab = if (t != null && !t.crashed && borrowed(t)) t else null
        if (tab != null) {
            // If the borrowed tab gives no frame, the result is null; it does not fall back to the
            // host frame.
            val bmp = viewFrame(tab) ?: return null
            return withContext(Dispatchers.IO) { encodeBitmapPng(bmp) }
        }
        return withContext(Dispatchers.IO) { host.latestFramePng() }
    }

    /** CDP structure fused with the snapshot geometry via [ElementProbe].
     *  Returns null when fusion is skipped, so the caller keeps the plain
     *  snapshot. */
    private suspend fun fused(
        tab: WebTab, script: PageScript, session: CdpSession,
        key: String, id: String, sys: ScreenSnapshot, scale: Double, mut: Long,
    ): Snap? {
        val outcome = try {
            ElementProbe(session).enrich(sys, script.refNodesExpression(key), scale)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ElementProbe.Outcome.Skipped(e.message ?: e.javaClass.simpleName)
        }
        if (outcome !is ElementProbe.Outcome.Fused) {
            Log.i("MikaWebScreen", "element fusion skipped on tab ${tab.id}: " +
                (outcome as ElementProbe.Outcome.Skipped).reason)
            return null
        }
        Log.d("MikaWebScreen", "element fusion $id: ${outcome.stats}")
        val fusedResult = outcome.result
        // The page mutated while it was being read.
        val midMove = script.mutationCount() != mut
        val fusedFinal = sys.copy(
            elements = fusedResult.elements,
            changedDuringRead = sys.changedDuringRead || midMove,
            web = sys.web?.let {
                it.copy(
                    truncated = it.truncated || fusedResult.omitted > 0,
                    omitted = fusedResult.omitted,
                )
            }
        )
        return Snap(id, tab, key, fusedFinal, locators(fusedFinal.elements), scale,
            mut, fusedResult.pageRefs, fusedResult.backendIds,
            outcome.anchors)
    }

    private suspend fun dialogSnap(tab: WebTab, id: String, dialog: PageDialog): Snap {
        val url = url(tab).orEmpty()
        val (vw, vh) = viewSize(tab)
        val sys = ScreenSnapshot(
            snapshotId = id,
            packageName = WebUrlPolicy.host(url),
            elements = emptyList(),
            screenW = vw, screenH = vh,
            web = WebInfo(url, title(tab), tab.id, tab.httpErrorStatus, dialog = dialog)
        )
        // A dialog snapshot has no elements or key, so it carries scale 1.0 and mutation count 0.
        return Snap(id, tab, key = null, sys = sys, locators = emptyList(), scale = 1.0, mut = 0)
    }

    private fun emptySnapshot(tab: WebTab?) = ScreenSnapshot(
        snapshotId = "w${tab?.id ?: "none"}-empty",
        packageName = null, elements = emptyList(),
        screenW = host.width, screenH = host.height,
        keyboardVisible = false, isPartial = false,
    )

    /** Each element becomes an [ElementLocator] carrying the last non-blank
     *  name seen before it. */
    private fun locators(elements: List<UiElement>): List<ElementLocator> {
        var last: String? = null
        return elements.map { el ->
            ElementLocator(el.role, el.name, el.resourceId, el.centerX, el.centerY,
                afterContext = last, hint = el.hint).also {
                // The name is recorded after the locator is built, so afterContext is the previous
                // non-blank name, never the element's own. For names "A", "", "B" the contexts are
                // null, "A", "A".
                if (el.name.isNotBlank()) last = el.name
            }
        }
    }

}
