package com.pelberio.mika.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.sin

// Draws the animated wave of bars for the voice-hold control.
@Composable
fun VoiceWave(level: Float, flat: Boolean, reduceMotion: Boolean, color: Color) {
    // level is clamped to 0..1; flat draws short bars of fixed height.
    val target = if (flat) 0f else level.coerceIn(0f, 1f)
    val animLevel by animateFloatAsState(
        target,
        label = "wave-level",
        animationSpec = if (reduceMotion) snap() else tween(120),
    )
    // Infinite wiggle phase; skipped when reduceMotion or flat (static wave).
    val phase = if (reduceMotion || flat) 0f else {
        // Composed only in this branch, so when reduceMotion or flat turns on, the transition
        // leaves composition and the phase restarts at 0 when it returns.
        val t by rememberInfiniteTransition(label = "wave")
            .animateFloat(
                0f, (2f * Math.PI).toFloat(),
                infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
                label = "wave-phase",
            )
        t
    }
    // 14 bars of 3dp with 3dp gaps give 81dp of width.
    val bars = 14
    Row(
        Modifier.height(22.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(bars) { i ->
            val envelope = 8f + 14f * abs(sin(i * 1.7f))           // fixed per-bar shape
            // Ranges 0.1..1; reduceMotion pins it at 1, so the full envelope shows.
            val wiggle = if (reduceMotion) 1f else 0.55f + 0.45f * sin(i * 0.9f + phase)
            // Height stays just above 5dp and at most 22dp, the row height, since wiggle peaks at
            // 1 and envelope at 22. At level 0, a bar with envelope 8 and wiggle 1 is 5 + 3 × 0.25
            // = 5.75dp.
            val v = if (flat) 4f else 5f + (envelope - 5f) * (0.25f + 0.75f * animLevel) * wiggle
            Box(
                Modifier.width(3.dp).height(v.dp)
                    .background(color, RoundedCornerShape(2.dp)),
            )
        }
    }
}
