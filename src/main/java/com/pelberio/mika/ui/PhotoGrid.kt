/*
 * Picks one to three grid columns from the photo count, then gets rows by ceiling division; for
 * example, 7 photos give 3 columns and 3 rows, and 0 photos give 0 rows.
 */
package com.pelberio.mika.ui

object PhotoGrid {
    fun columns(count: Int): Int = when {
        count <= 1 -> 1
        count == 2 -> 2
        else -> 3
    }

    fun rows(count: Int): Int =
        if (count <= 0) 0 else (count + columns(count) - 1) / columns(count)
}
