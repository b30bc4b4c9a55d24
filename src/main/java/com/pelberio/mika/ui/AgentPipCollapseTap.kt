package com.pelberio.mika.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Android floating panel support for collapse layer taps.
 *
 * @param onCollapse Handles collapse: must be provided
 */
suspend fun PointerInputScope.detectCollapseTap(onCollapse: () -> Unit) {
    // A drag past touch slop cancels the tap, so only taps collapse.
    detectTapGestures(onTap = { onCollapse() })
}
