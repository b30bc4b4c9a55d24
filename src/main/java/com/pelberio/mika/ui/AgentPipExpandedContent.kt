package com.pelberio.mika.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable

/**
 * Expanded state: the pip window sized to the container's maximum constraints.
 *
 * @param pip UI snapshot: must be provided
 * @param frame Frame bitmap
 * @param webContent Web content: must be provided
 * @param reduceMotion Reduce motion: must be provided
 * @param boxScope Container scope: must be provided
 * @param topInset Top inset: must be provided
 * @param bottomInset Bottom inset: must be provided
 * @param onExpand Handles expand: must be provided
 * @param onCollapse Handles collapse: must be provided
 * @param onAttention Handles attention: must be provided
 * @param onClose Handles close: must be provided
 */
@Composable
fun AnimatedVisibilityScope.AgentPipExpandedContent(
    pip: PipUi,
    frame: Bitmap?,
    webContent: Boolean,
    reduceMotion: Boolean,
    boxScope: BoxWithConstraintsScope,
    topInset: Float,
    bottomInset: Float,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onAttention: () -> Unit,
    onClose: () -> Unit,
) {
    // Width and height are the container's maximum constraints in pixels, so the window takes all
    // the space the parent box allows; both insets pass through unchanged, still in pixels.
    PipWindow(
        pip = pip,
        frame = frame,
        webContent = webContent,
        reduceMotion = reduceMotion,
        areaWidth = boxScope.constraints.maxWidth.toFloat(),
        areaHeight = boxScope.constraints.maxHeight.toFloat(),
        topInset = topInset,
        bottomInset = bottomInset,
        onExpand = onExpand,
        onCollapse = onCollapse,
        onAttention = onAttention,
        onClose = onClose,
    )
}
