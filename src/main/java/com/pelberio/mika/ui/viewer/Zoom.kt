package com.pelberio.mika.ui.viewer

import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/** Zoom level and pan of a viewed page; 1× is the fitted size, panning only while zoomed in. */
class Zoom {
    var scale by mutableFloatStateOf(1f)
        private set
    var offset by mutableStateOf(Offset.Zero)
        private set

    /** Double tap: zoom in to 2×, or back to the fitted size. */
    fun toggle() {
        if (scale > 1f) reset() else scale = 2f
    }

    /** Applies one step of a pinch or drag; zoom stays between 1× and 5×. */
    fun change(zoomBy: Float, pan: Offset) {
        scale = (scale * zoomBy).coerceIn(MIN, MAX)
        offset = if (scale <= MIN) Offset.Zero else offset + pan
    }

    private fun reset() {
        scale = MIN
        offset = Offset.Zero
    }

    private companion object {
        const val MIN = 1f
        const val MAX = 5f
    }
}

/**
 * One gesture, down to the last pointer up: two fingers pinch and pan; one finger pans only when
 * [panWithOneFinger] or while zoomed in, otherwise it is left to the list to scroll.
 */
internal suspend fun AwaitPointerEventScope.handleZoomGesture(zoom: Zoom, panWithOneFinger: Boolean) {
    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        val multi = pressed > 1
        if (multi || panWithOneFinger || zoom.scale > 1f) {
            val zoomBy = if (multi) event.calculateZoom() else 1f
            val pan = event.calculatePan()
            if (zoomBy != 1f || pan != Offset.Zero) {
                zoom.change(zoomBy, pan)
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        }
    } while (event.changes.any { it.pressed })
}
