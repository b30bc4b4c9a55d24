/*
 * Implements a Compose Shape whose outline is a single rounded rectangle. `createOutline` clamps
 * the width, picks the side from `end` and the layout direction, then shrinks every edge by
 * `inset` and uses fully rounded ends.
 */
package com.pelberio.mika.capsule

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

// 宽为 [width]（<= 0 时占满）的圆角胶囊，按 [end] 贴到起始或末尾一侧，四周内缩 [inset]。
internal class EdgePill(
    private val width: Float,
    private val end: Boolean,
    private val inset: Float = 0f,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // A positive width is capped at the available width, so a width of 500 in a 300-wide box
        // becomes 300. A width of zero or less fills the box.
        val w = if (width > 0f) width.coerceAtMost(size.width) else size.width
        // `end` = 靠末尾那侧；RTL 下 start/end 左右颠倒。
        val rtl = layoutDirection == LayoutDirection.Rtl
        // XOR of `end` and RTL. For example, with a 400-wide box, w 100, `end` true and LTR, left
        // is 300. With RTL, left is 0.
        val left = if (end != rtl) size.width - w else 0f
        // 半径取内缩后高度的一半，两端成半圆。
        val r = size.height / 2 - inset
        return Outline.Rounded(
            RoundRect(
                left = left + inset,
                top = inset,
                right = left + w - inset,
                bottom = size.height - inset,
                cornerRadius = CornerRadius(r, r),
            ),
        )
    }
}
