package com.pelberio.mika.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Corner radii shared by the theme, so shapes stay consistent.
 */
object MikaRadius {
    val Card = 16.dp
    val Bubble = 20.dp
    val BubbleTail = 6.dp
    val Button = 14.dp
    val Tile = 9.dp
}
