/*
 * Gathers state and callbacks from the controller and passes them to CapsuleContent to draw the
 * pill. Method references are remembered per controller, so they stay the same across
 * recompositions. The stop and hand-back lambdas are also keyed on shown, so they act on the
 * current run key and do nothing when it is null.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService

/**
 * Draws the capsule pill for [shown]. A [note] that opens Mika replaces the pill's face text with the open-Mika label.
 */
@Composable
internal fun CapsuleOverlayContent(controller: CapsuleController, note: CapsuleNote?, shown: CapsuleView.Shown, talking: Boolean) {
    val open = remember(controller) { controller::tapCapsule }
    val preview = remember(controller) { controller::previewScreen }
    val clock = controller.flash
    val side = controller.dock.side

    // A run that was handed over offers no expand action.
    val caps = shown.kind == CapsuleKind.HandedOver
    val expand: (() -> Unit)? = if (caps) null else remember(controller) { controller::expand }
    val appearance = controller.alpha
    // Captions show only during a talk that was started by touch.
    val captioned = talking && controller.talk.byTouch
    val free: (() -> Unit)? = if (controller.canTalk()) remember(controller) { controller::toggleTalk } else null
    // The control label reads send only during a talk that was not started by touch; otherwise it
    // reads talk.
    CapsuleContent(
        shown,
        open,
        remember(shown, controller) { { shown.runKey?.let { TaskService.cancel(controller.context, it) } } },
        remember(shown, controller) { { shown.runKey?.let { TaskService.handBack(controller.context, runKey = it) } } },
        side = side,
        face = if (note != null && note.opensMika) tr(R.string.capsule_voice_open)
        else if (shown.kind == CapsuleKind.Idle) CapsuleCopy.TALK else CapsuleCopy.EXPAND,
        drag = expand,
        alpha = appearance,
        press = preview,
        clock = clock,
        hearing = captioned,
        drive = free,
        control = tr(if (talking && !controller.talk.byTouch) R.string.capsule_voice_send else R.string.capsule_voice_talk))
}
