package com.pelberio.mika.capsule

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The widest a preview frame is kept; larger frames are scaled down to it. */
private const val PREVIEW_WIDTH = 480

/**
 * The frames a preview shows: each one that [sameFrame] does not find equal to the one before,
 * as its own copy no wider than [PREVIEW_WIDTH], so the source may reuse its bitmap.
 */
fun Flow<Bitmap>.previewFrames(sameFrame: (Bitmap, Bitmap) -> Boolean): Flow<Bitmap> =
    map { f ->
        if (f.width <= PREVIEW_WIDTH) f.copy(Bitmap.Config.ARGB_8888, false)
        else Bitmap.createScaledBitmap(f, PREVIEW_WIDTH, (f.height.toLong() * PREVIEW_WIDTH / f.width).toInt().coerceAtLeast(1), true)
    }.distinctUntilChanged(sameFrame)

/** Two frames of one size whose pixels on a sparse grid all match. */
fun sameFrame(a: Bitmap, b: Bitmap): Boolean {
    if (a.width != b.width || a.height != b.height) return false
    val stepX = (a.width / GRID).coerceAtLeast(1)
    val stepY = (a.height / GRID).coerceAtLeast(1)
    var y = stepY / 2
    while (y < a.height) {
        var x = stepX / 2
        while (x < a.width) {
            if (a.getPixel(x, y) != b.getPixel(x, y)) return false
            x += stepX
        }
        y += stepY
    }
    return true
}

private const val GRID = 24
