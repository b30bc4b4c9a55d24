package com.pelberio.mika.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/** A small ring with a turning head; with [spinning] off (reduced motion) the head stands still. */
@Composable
fun Spinner(modifier: Modifier, spinning: Boolean, trackColor: Color, headColor: Color) {
    val turn by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "spinner-turn",
    )
    Canvas(modifier) {
        val width = size.minDimension * 0.14f
        val stroke = Stroke(width = width, cap = StrokeCap.Round)
        drawArc(trackColor, 0f, 360f, false, style = stroke)
        drawArc(headColor, if (spinning) turn - 90f else -90f, 90f, false, style = stroke)
    }
}
