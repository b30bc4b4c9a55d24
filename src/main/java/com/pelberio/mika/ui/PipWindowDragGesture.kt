package com.pelberio.mika.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Follows the pointer; releasing a drag hands the tracked pointer velocity to the release.
 *
 * [free] is the offset override (px) while a gesture owns the motion; null means
 * the resting corner is used as the drag origin.
 *
 * @param tracker Rolling pointer-velocity history: must be provided
 * @param free Offset override while a gesture owns motion: must be provided
 * @param currentBounds Current panel bounds in pixels: must be provided
 * @param corner Active corner: must be provided
 * @param settle Current settle job: must be provided
 * @param scope Coroutine scope for long-lived work: must be provided
 * @param motionOff Whether motion is off: must be provided
 */
internal suspend fun AwaitPointerEventScope.trackPipDrag(
    tracker: VelocityTracker,
    free: MutableState<Offset?>,
    currentBounds: State<PipPhysics.Bounds>,
    corner: MutableState<PipPhysics.Corner>,
    settle: MutableState<Job?>,
    scope: CoroutineScope,
    motionOff: State<Boolean>,
) {
    // An already consumed down still starts a gesture; a tap never crosses the
    // touch slop, so it moves nothing.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A live override means a settle is running, so the drag starts from where the pip is now
    // rather than jumping back to the resting corner.
    val origin = free.value ?: run {
        val start = currentBounds.value.position(corner.value)
        androidx.compose.ui.geometry.Offset(start.first, start.second)
    }
    // Movement is summed from the origin, because the panel moves under the finger and local
    // positions shift with it.
    var total = androidx.compose.ui.geometry.Offset.Zero
    var dragging = false
    // Clearing history keeps an earlier gesture's samples out of this fling's velocity.
    tracker.resetTracking()
    // Adding the origin records samples in container coordinates rather than panel-local ones.
    tracker.addPosition(down.uptimeMillis, origin + down.position)
    while (true) {
        val event = awaitPointerEvent()
        // The gesture ends when the first pointer disappears or lifts; other pointers are ignored.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        total += change.positionChange()
        // The running settle is cancelled only once slop is crossed, so a tap leaves an animation
        // in progress alone.
        if (!dragging && total.getDistance() > viewConfiguration.touchSlop) {
            dragging = true
            settle.value?.cancel()
        }
        if (dragging) {
            change.consume()
            free.value = origin + total
            // down.position plus the summed movement is used instead of the change's local
            // position, which moves along with the panel.
            tracker.addPosition(change.uptimeMillis, origin + down.position + total)
        }
    }
    // A tap never releases, so the corner and the override stay as they were.
    if (dragging) {
        val v = tracker.calculateVelocity()
        releasePip(
            free = free,
            currentBounds = currentBounds,
            scope = scope,
            settle = settle,
            corner = corner,
            motionOff = motionOff,
            velocityX = v.x,
            velocityY = v.y,
        )
    }
}
