package com.pelberio.mika.cap.phone.display

import kotlin.math.abs

/**
 * Cheap looks at a screen frame: its brightness sampled on a [GRID]×[GRID] grid of cell centres, whether
 * it is black, and whether two such grids differ by more than noise.
 */
object FrameMath {
    const val GRID = 16

    /** A cell whose brightness moves by no more than this (0–255) counts as unchanged. */
    private const val TOLERANCE = 12

    /** Every sample darker than this counts as a black frame. */
    private const val BLACK = 16

    private fun luma(argb: Int): Int {
        val r = argb shr 16 and 0xff
        val g = argb shr 8 and 0xff
        val b = argb and 0xff
        return (r * 299 + g * 587 + b * 114) / 1000
    }

    /** The brightness at the centre of each grid cell, row by row. */
    fun lumaGrid(width: Int, height: Int, pixel: (Int, Int) -> Int): IntArray {
        if (width <= 0 || height <= 0) return IntArray(0)
        return IntArray(GRID * GRID) { i ->
            val x = ((i % GRID) * 2 + 1) * width / (GRID * 2)
            val y = ((i / GRID) * 2 + 1) * height / (GRID * 2)
            luma(pixel(x.coerceIn(0, width - 1), y.coerceIn(0, height - 1)))
        }
    }

    fun isBlack(width: Int, height: Int, pixel: (Int, Int) -> Int): Boolean =
        lumaGrid(width, height, pixel).all { it < BLACK }

    /** Whether two grids differ; one missing frame differs from one present, two missing do not. */
    fun differs(a: IntArray?, b: IntArray?): Boolean {
        if (a == null || b == null) return a !== b
        if (a.size != b.size) return true
        return a.indices.any { abs(a[it] - b[it]) > TOLERANCE }
    }
}
