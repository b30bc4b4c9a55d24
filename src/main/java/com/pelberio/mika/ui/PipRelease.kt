package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Snaps a released pip window to the corner its position and velocity point at, springing there
 * with the release velocity; under [motionOff] it jumps. Does nothing when no drag moved it.
 */
internal fun releasePip(
    free: MutableState<Offset?>,
    currentBounds: State<PipPhysics.Bounds>,
    scope: CoroutineScope,
    settle: MutableState<Job?>,
    corner: MutableState<PipPhysics.Corner>,
    motionOff: State<Boolean>,
    velocityX: Float,
    velocityY: Float,
) {
    val at = free.value ?: return
    val target = PipPhysics.snapCorner(at.x, at.y, velocityX, velocityY, currentBounds.value)
    settle.value?.cancel()
    corner.value = target
    if (motionOff.value) {
        free.value = null
        return
    }
    settle.value = scope.launch {
        val spring = PipPhysics.Spring()
        var mx = PipPhysics.Motion(at.x, velocityX)
        var my = PipPhysics.Motion(at.y, velocityY)
        var last = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            val dt = (now - last) / 1_000_000_000f
            last = now
            val (tx, ty) = currentBounds.value.position(target)
            mx = spring.step(mx, tx, dt)
            my = spring.step(my, ty, dt)
            free.value = Offset(mx.position, my.position)
            if (spring.settled(mx, tx) && spring.settled(my, ty)) break
        }
        free.value = null
    }
}
