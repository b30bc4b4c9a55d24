package com.pelberio.mika.cap.web

import android.graphics.Bitmap
import android.graphics.Color
import com.pelberio.mika.core.visual.FrameGrid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

// Reads of a tab's WebView. The plain functions run on the main thread.

/** The tab's view drawn into a bitmap; null when it has no size. */
internal fun viewFrameWork(tab: WebTab): Bitmap? = drawView(tab.view)

internal fun urlOf(tab: WebTab): String = tab.view.url.orEmpty()

internal fun titleOf(tab: WebTab): String = tab.view.title.orEmpty()

/** The view's size in pixels. */
internal fun viewSizeOf(tab: WebTab): Pair<Int, Int> = tab.view.width to tab.view.height

/** One step of undoing a pinch zoom; false when the view cannot zoom out any further. */
internal fun unzoomMore(tab: WebTab): Boolean = tab.view.zoomOut()

/** The raw (JSON-quoted) answer of the pinch probe: "1" when the page is pinch-zoomed or panned. */
internal suspend fun pinchedRaw(tab: WebTab): String? = withContext(Dispatchers.Main) {
    suspendCancellableCoroutine { cont ->
        tab.view.evaluateJavascript(PINCH_PROBE) { if (cont.isActive) cont.resume(it) }
    }
}

private const val PINCH_PROBE =
    "(function(){var v=window.visualViewport;if(!v)return '0';return (v.width<window.innerWidth*0.98||v.offsetLeft>1||v.offsetTop>1)?'1':'0';})()"

/** [bmp] boiled down to a grid of brightness cells. */
internal fun frameGridFrom(bmp: Bitmap): FrameGrid? {
    if (bmp.width <= 0 || bmp.height <= 0) return null
    val cells = IntArray(GRID_COLS * GRID_ROWS)
    for (r in 0 until GRID_ROWS) for (c in 0 until GRID_COLS) {
        var sum = 0
        var n = 0
        val x0 = c * bmp.width / GRID_COLS
        val y0 = r * bmp.height / GRID_ROWS
        val x1 = ((c + 1) * bmp.width / GRID_COLS).coerceAtLeast(x0 + 1)
        val y1 = ((r + 1) * bmp.height / GRID_ROWS).coerceAtLeast(y0 + 1)
        // Samples a 4×4 lattice in each cell.
        for (sy in 0 until 4) for (sx in 0 until 4) {
            val px = bmp.getPixel((x0 + (x1 - x0) * sx / 4).coerceAtMost(bmp.width - 1), (y0 + (y1 - y0) * sy / 4).coerceAtMost(bmp.height - 1))
            sum += (Color.red(px) * 299 + Color.green(px) * 587 + Color.blue(px) * 114) / 1000
            n++
        }
        cells[r * GRID_COLS + c] = sum / n
    }
    return FrameGrid(GRID_COLS, GRID_ROWS, cells)
}

private const val GRID_COLS = 16
private const val GRID_ROWS = 28

/** Stages the upload's files for the tab's next file chooser. */
internal fun markStaged(tab: WebTab, upload: WebFiles.Upload.Ok) {
    tab.staged = upload.uris
    tab.stagedTaken = false
}

/** Whether the page's file chooser took the staged files; clears the staging either way. */
internal fun confirmOnMain(tab: WebTab): Boolean {
    val taken = tab.stagedTaken
    tab.staged = null
    tab.stagedTaken = false
    return taken
}
