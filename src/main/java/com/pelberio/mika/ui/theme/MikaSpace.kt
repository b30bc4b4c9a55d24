package com.pelberio.mika.ui.theme

import androidx.compose.ui.unit.dp

object MikaSpace {
    val s4 = 4.dp
    val s8 = 8.dp
    val s12 = 12.dp
    val s16 = 16.dp
    val s20 = 20.dp
    val s24 = 24.dp
    /**
     * Same value as s16 but a separate name, so either can change alone.
     */
    val page = 16.dp
}
