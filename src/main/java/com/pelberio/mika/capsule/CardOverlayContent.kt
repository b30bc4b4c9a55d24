/*
 * Passes the controller's preview, zoom, actions, input and thread state to CapsuleCard, with
 * elapsed times read from the controller and the handle callback remembered per controller.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Draws the expanded card for [view], capped at [height].
 */
@Composable
internal fun CardOverlayContent(view: CardView, controller: CapsuleController, height: Float) {
    CapsuleCard(
        view, controller.preview, controller.zoomed, controller.actions, clock = { controller.elapsed(it) }, ui = controller.inputUi, thread = controller.thread,
        maxHeight = height, onHandle = remember(controller) { controller::onHandle })
}
