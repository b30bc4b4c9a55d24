package com.pelberio.mika.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.voice.HoldToTalk

/**
 * Floating voice overlay: a cancel hint above the listening card, plus a toast when not listening.
 * The whole column is drawn above its anchor (zero height in layout), separated by a small gap.
 */
@Composable
fun VoiceFloat(vh: VoiceHold, state: HoldToTalk.State, title: String, backdrop: GlassBackdrop, reduceMotion: Boolean) {
    // Converted to pixels once per composition; at density 2 the gap is 24 px.
    val gap = with(LocalDensity.current) { 12.dp.roundToPx() }
    val listening = state as? HoldToTalk.State.Listening
    // Keeps the last Listening state so the card can still render while it animates out.
    val last = remember { arrayOfNulls<HoldToTalk.State.Listening>(1) }
    // Written during composition into a plain remembered array rather than Compose state, so
    // updating it never triggers another recomposition.
    if (listening != null) last[0] = listening
    Box(
        Modifier.fillMaxWidth().layout(remember<MeasureScope.(Measurable, Constraints) -> MeasureResult>(gap) {
            { m, cons ->
                val p = m.measure(cons.copy(minHeight = 0, maxHeight = Constraints.Infinity))
                // Takes no height itself; the content sits above the anchor by its height plus the gap.
                layout(cons.maxWidth, 0) { p.place(0, -p.height - gap) }
            }
        })
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            val armed = listening != null && listening.cancelArmed
            // The hint needs both an active hold and a Listening state.
            AnimatedVisibility(
                visible = vh.holding && listening != null,
                enter = fadeIn(tween(if (reduceMotion) 0 else 200)),
                exit = fadeOut(tween(if (reduceMotion) 0 else 150)),
            ) {
                CancelHint(armed, Modifier.padding(bottom = 14.dp))
            }
            // The slide starts one twelfth of the card's height below its resting place, so a 120
            // px card rises from 12 px lower.
            AnimatedVisibility(
                visible = listening != null,
                enter = if (reduceMotion) fadeIn(snap())
                    else fadeIn(tween(200)) +
                        slideInVertically(tween(200), remember { { it: Int -> it / 12 } }) +
                        scaleIn(tween(200), initialScale = 0.98f),
                exit = fadeOut(tween(if (reduceMotion) 0 else 150)),
            ) {
                // Reads the cached state instead of listening, which is already null while the
                // card animates out, so the exit still has content to draw.
                last[0]?.let { ListenCard(it, title, vh.engine, backdrop) }
            }
            val toast = vh.toast
            // The toast is hidden while listening, so it never overlaps the card.
            if (toast != null && listening == null) VoiceToast(toast)
        }
    }
}
