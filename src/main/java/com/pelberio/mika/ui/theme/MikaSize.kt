/*
 * Fixed sizes in dp for bars, buttons, rows and icons, plus a unitless icon stroke width.
 */
package com.pelberio.mika.ui.theme

import androidx.compose.ui.unit.dp

object MikaSize {
    val topBar = 56.dp
    val iconButton = 40.dp
    val rowMin = 52.dp
    val button = 52.dp
    val composer = 52.dp
    val icon = 22.dp
    val tile = 30.dp
    val tileIcon = 18.dp
    val smallIcon = 16.dp
    const val IconStroke = 1.7f
}
