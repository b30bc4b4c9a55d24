package com.pelberio.mika.ui

import kotlin.math.abs
import kotlin.math.sqrt

/** Where the floating window may rest, and how it springs there after a drag. */
object PipPhysics {
    /** The four resting corners. */
    enum class Corner { TopStart, TopEnd, BottomStart, BottomEnd }

    /**
     * The area the window moves in and the window's own size, in pixels; [edge] is the gap kept
     * to the sides, [topInset] and [bottomInset] the bars it stays clear of.
     */
    data class Bounds(
        val areaWidth: Float,
        val areaHeight: Float,
        val width: Float,
        val height: Float,
        val edge: Float,
        val topInset: Float,
        val bottomInset: Float,
    ) {
        private val left get() = edge
        private val right get() = (areaWidth - width - edge).coerceAtLeast(edge)
        private val top get() = topInset + edge
        private val bottom get() = (areaHeight - height - bottomInset - edge).coerceAtLeast(top)

        /** The window's top-left position (x, y) at [corner]. */
        fun position(corner: Corner): Pair<Float, Float> = when (corner) {
            Corner.TopStart -> left to top
            Corner.TopEnd -> right to top
            Corner.BottomStart -> left to bottom
            Corner.BottomEnd -> right to bottom
        }
    }

    /** One axis of the window's motion: where it is and how fast it moves (px/s). */
    data class Motion(val position: Float, val velocity: Float)

    /** A damped spring that carries the release velocity into the corner. */
    class Spring(private val stiffness: Float = 380f, dampingRatio: Float = 0.82f) {
        private val damping = 2f * dampingRatio * sqrt(stiffness)

        /** One step of [dt] seconds towards [target]. */
        fun step(m: Motion, target: Float, dt: Float): Motion {
            val t = dt.coerceIn(0f, 0.05f)
            val accel = -stiffness * (m.position - target) - damping * m.velocity
            val v = m.velocity + accel * t
            return Motion(m.position + v * t, v)
        }

        /** Close enough, and slow enough, to stop. */
        fun settled(m: Motion, target: Float): Boolean = abs(m.position - target) < 0.5f && abs(m.velocity) < 20f
    }

    /** How far ahead a fling is projected, in seconds, when choosing the corner. */
    private const val PROJECT_S = 0.18f

    /** The corner nearest to where the window would land, counting the release velocity. */
    fun snapCorner(x: Float, y: Float, vx: Float, vy: Float, b: Bounds): Corner {
        val px = x + vx * PROJECT_S + b.width / 2
        val py = y + vy * PROJECT_S + b.height / 2
        val startSide = px < b.areaWidth / 2
        val topSide = py < b.areaHeight / 2
        return when {
            topSide && startSide -> Corner.TopStart
            topSide -> Corner.TopEnd
            startSide -> Corner.BottomStart
            else -> Corner.BottomEnd
        }
    }
}
