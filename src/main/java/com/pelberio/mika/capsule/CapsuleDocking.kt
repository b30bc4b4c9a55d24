package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.OverlayArea

enum class DockSide { Left, Right }

/**
 * Where windows may go, in screen pixels: inside the insets and margins, widened by the shadow
 * room each window keeps around its content. [screenWidth] turns a right edge into an offset.
 */
data class DockArea(val left: Int, val top: Int, val right: Int, val bottom: Int, val screenWidth: Int) {
    val width: Int get() = (right - left).coerceAtLeast(0)
    val height: Int get() = (bottom - top).coerceAtLeast(0)

    /** The same area ending above the keyboard's top edge, when there is a keyboard. */
    fun above(imeTop: Int?, gap: Int, room: Int): DockArea =
        if (imeTop == null) this else copy(bottom = minOf(bottom, imeTop - gap + room).coerceAtLeast(top))

    companion object {
        fun of(area: OverlayArea, margin: Int, gap: Int, room: Int): DockArea = DockArea(
            left = area.insetLeft + margin - room,
            top = area.insetTop + gap - room,
            right = area.width - area.insetRight - margin + room,
            bottom = area.height - area.insetBottom - gap + room,
            screenWidth = area.width,
        )
    }
}

/**
 * The pill's stored dock: its [side], and its height as a [fraction] of the free travel in the
 * area without the keyboard.
 */
data class CapsuleDocking(val side: DockSide = DockSide.Right, val fraction: Float = 0.4f) {
    companion object {
        /** The left-based x of a window of [width] docked on [side]. */
        fun dockedX(side: DockSide, a: DockArea, width: Int): Int =
            if (side == DockSide.Left) a.left else a.right - width

        /** A window's top kept inside the area. */
        fun fitY(y: Int, a: DockArea, height: Int): Int = y.coerceIn(a.top, maxOf(a.top, a.bottom - height))

        /** A window's left kept inside the area. */
        fun dragX(x: Int, a: DockArea, width: Int): Int = x.coerceIn(a.left, maxOf(a.left, a.right - width))

        /** A top edge as a fraction of the travel of a window of [height]. */
        fun fraction(y: Int, a: DockArea, height: Int): Float {
            val travel = a.height - height
            return if (travel <= 0) 0f else ((y - a.top).toFloat() / travel).coerceIn(0f, 1f)
        }

        /** The top edge that [fraction] stands for. */
        fun y(fraction: Float, a: DockArea, height: Int): Int =
            a.top + (fraction.coerceIn(0f, 1f) * (a.height - height).coerceAtLeast(0)).toInt()

        /** The dock a window released at (x, y) settles into: the nearer side, at its height in [base]. */
        fun release(x: Int, y: Int, width: Int, height: Int, a: DockArea, base: DockArea): CapsuleDocking {
            val side = if (x + width / 2 < (a.left + a.right) / 2) DockSide.Left else DockSide.Right
            return CapsuleDocking(side, fraction(y, base, height))
        }

        /** The offset from the docked edge, for a window placed with LEFT or RIGHT gravity. */
        fun edgeOffset(side: DockSide, a: DockArea): Int =
            if (side == DockSide.Left) a.left else a.screenWidth - a.right
    }
}

/** The card's vertical place: a fraction of the travel of a full-height card in the area without the keyboard. */
object CardDocking {
    const val DEFAULT_FRACTION = 0.5f

    /** The tallest the card's content may be in [a], out of a screen [screenHeight] high. */
    fun maxHeight(screenHeight: Int, a: DockArea, room: Int): Int =
        minOf(a.height - room * 2, (screenHeight * MAX_SHARE).toInt()).coerceAtLeast(0)

    /** The top of a card of [height] at [fraction], kept inside the free area [a]. */
    fun y(fraction: Float, base: DockArea, a: DockArea, full: Int, height: Int): Int {
        val natural = base.top + (fraction.coerceIn(0f, 1f) * (base.height - full).coerceAtLeast(0)).toInt()
        return natural.coerceIn(a.top, maxOf(a.top, a.bottom - height))
    }

    /** The card's top while dragged by [dy] from [startY]. */
    fun dragY(startY: Int, dy: Float, base: DockArea, a: DockArea, full: Int, height: Int): Int =
        (startY + dy.toInt()).coerceIn(a.top, maxOf(a.top, a.bottom - height))

    /** The fraction stored for a card released with its top at [y]. */
    fun release(y: Int, base: DockArea, full: Int): Float {
        val travel = base.height - full
        return if (travel <= 0) DEFAULT_FRACTION else ((y - base.top).toFloat() / travel).coerceIn(0f, 1f)
    }

    private const val MAX_SHARE = 0.82f
}
