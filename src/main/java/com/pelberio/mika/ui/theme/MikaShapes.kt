package com.pelberio.mika.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/** Shapes built from [MikaRadius]. */
object MikaShapes {
    val card = RoundedCornerShape(MikaRadius.card)
    val pill = RoundedCornerShape(percent = 50)
    val tile = RoundedCornerShape(MikaRadius.tile)
}
