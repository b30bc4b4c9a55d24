package com.pelberio.mika.ui.theme

import androidx.compose.ui.unit.dp

object MikaSpace {
    val S4 = 4.dp
    val S8 = 8.dp
    val S12 = 12.dp
    val S16 = 16.dp
    val S20 = 20.dp
    val S24 = 24.dp
    /**
     * Same value as S16 but a separate name, so either can change alone.
     */
    val Page = 16.dp
}
