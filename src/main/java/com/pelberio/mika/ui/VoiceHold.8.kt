package com.pelberio.mika.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// --- recording dot ---

@Composable
private fun RecDot(armed: Boolean) {
    val c = MikaTheme.colors
    val re = MikaTheme.reduceMotion
    // the outward "live" halo around the dot. Only the un-armed dot pulses,
    // and never under reduced motion.
    val pulse = if (armed || re) 0f else {
        // The transition is only created while the dot pulses, so no frame clock runs when armed
        // or under reduced motion.
        rememberInfiniteTransition(label = "rec")
            .animateFloat(0f, 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "rec-halo")
            .value
    }
    val dot = if (armed) c.bad else c.accent
    val soft = c.accentSoft
    Box(
        Modifier
            .size(8.dp)
            .drawBehind {
                // The halo is drawn before the dot so the dot stays on top. For the 8dp box its
                // radius runs from 4dp at pulse 0 out to 9dp at pulse 1, taking 600ms each way.
                if (pulse > 0f) drawCircle(color = soft, radius = size.minDimension / 2f + 5.dp.toPx() * pulse)
                // With no radius given, this fills the box: a 4dp radius at its center.
                drawCircle(color = dot)
            },
    )
}

@Composable
private fun VoiceToast(text: String) {
    val c = MikaTheme.colors
    // The background comes before padding, so the rounded fill also covers the padding. Ink behind
    // bg-colored text inverts the theme colors.
    Text(
        text = text,
        style = ToastText,
        color = c.bg,
        maxLines = 2,
        modifier = Modifier
            .background(c.ink.copy(alpha = 0.88f), RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp, vertical = 9.dp)
            .testTag("voice-toast"),
    )
}

/**
 * The voice conversion indicator: a small spinner (held still under reduced
 * motion) beside a one-line "converting" label, drawn in the accent colors
 * rather than the recording red.
 */
@Composable
fun VoiceConverting(modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Row(
        modifier.testTag("voice-converting"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spinner(Modifier.size(13.dp), spinning = !MikaTheme.reduceMotion, track = c.accentSoft, head = c.accent)
        Text(stringResource(R.string.voice_converting), maxLines = 1, style = MikaType.body, color = c.ink2)
    }
}
