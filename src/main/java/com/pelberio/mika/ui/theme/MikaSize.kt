package com.pelberio.mika.ui.theme

import androidx.compose.ui.unit.dp

object MikaSize {
    val TopBar = 56.dp
    val IconButton = 40.dp
    val RowMin = 52.dp
    val Button = 52.dp
    val Composer = 52.dp
    val Icon = 22.dp
    val Tile = 30.dp
    val TileIcon = 18.dp
    val SmallIcon = 16.dp
    /**
     * A plain Float rather than dp, so it can be a compile-time const.
     */
    const val IconStroke = 1.7f
}
