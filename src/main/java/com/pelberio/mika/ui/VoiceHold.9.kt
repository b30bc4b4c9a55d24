package com.pelberio.mika.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.glassBlurSupported
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

@Composable
fun VoicePlaceholder(mode: ComposerMode, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = ChatCopy.voicePlaceholder(mode),
            style = MikaType.body,
            color = c.ink3,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun Modifier.voiceDim(on: Boolean, reduceMotion: Boolean): Modifier {
    // Fades the content and, where glass blur is supported, blurs it slightly while dimmed.
    val p by animateFloatAsState(
        targetValue = if (on) 1f else 0f,
        animationSpec = if (reduceMotion) snap() else tween(250),
        label = "voice-dim",
    )
    // While the dim animation rests at zero the modifier adds no graphics layer at all, so
    // undimmed content has no layer cost.
    if (p == 0f) return this
    return graphicsLayer {
        // At full dim the alpha is 1 - 0.55 = 0.45.
        alpha = 1f - p * 0.55f
        if (glassBlurSupported) {
            // The radius grows with the dim progress, reaching 1.5dp (3px at density 2) when fully
            // dimmed.
            val r = 1.5.dp.toPx() * p
            // Radii under half a pixel set no effect.
            renderEffect =
                if (r >= 0.5f) BlurEffect(r, r, TileMode.Clamp) else null
        }
    }
}
