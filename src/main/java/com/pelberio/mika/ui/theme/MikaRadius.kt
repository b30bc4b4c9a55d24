/*
 * Corner radius values in dp, one for each kind of UI element.
 */
package com.pelberio.mika.ui.theme

import androidx.compose.ui.unit.dp

object MikaRadius {
    val card = 16.dp
    val bubble = 20.dp
    val bubbleTail = 6.dp
    val button = 14.dp
    val tile = 9.dp
    val sm = 8.dp
}
