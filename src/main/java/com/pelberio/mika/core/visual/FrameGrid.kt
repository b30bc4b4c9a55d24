package com.pelberio.mika.core.visual

/** A screen frame boiled down to a coarse grid of brightness cells, row by row, to tell frames apart. */
class FrameGrid(val cols: Int, val rows: Int, val cells: IntArray) {
    /** The share of cells (0..1) whose brightness differs from [other]'s by more than [tolerance]. */
    fun difference(other: FrameGrid, tolerance: Int = 12): Double {
        if (other.cols != cols || other.rows != rows || cells.isEmpty()) return 1.0
        return cells.indices.count { kotlin.math.abs(cells[it] - other.cells[it]) > tolerance }.toDouble() / cells.size
    }
}
