package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.HoldToTalk
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** How far a held finger must move up to arm cancelling the take. */
private val CancelLift = 96.dp

/** The current hold-to-talk state, or idle when there is no hold to follow. */
@Composable
fun voiceState(vh: VoiceHold?): HoldToTalk.State {
    // With no hold, the shared idle flow keeps collectAsState supplied, so callers always get a
    // state and never need a null check.
    val flow: StateFlow<HoldToTalk.State> = vh?.hold?.state ?: IdleState
    return flow.collectAsState().value
}

/**
 * Shared by every caller without a hold and never emitted to, so it stays Idle.
 */
private val IdleState = MutableStateFlow<HoldToTalk.State>(HoldToTalk.State.Idle)

/**
 * Press handling for the mic: each gesture is handed the tap callback, the hold and the
 * cancel lift converted to pixels. The input restarts when the hold or the lift changes.
 */
@Composable
fun Modifier.holdToTalk(vh: VoiceHold, onTap: () -> Unit): Modifier {
    // Converted per density; at density 2.0 the 96 dp lift is 192 px.
    val threshold = with(LocalDensity.current) { CancelLift.toPx() }
    // Keyed on the hold and the pixel lift, so a change of either, including a density change,
    // restarts the input block and drops any gesture in progress.
    return pointerInput(vh, threshold) {
        awaitEachGesture { holdToTalkGesture(onTap, vh, threshold) }
    }
}

/**
 * Bar shown while a hold is listening: the voice wave and a release hint, on the accent
 * colour, or on the bad colour while cancelling is armed. Shows nothing otherwise.
 */
@Composable
fun VoiceBarCover(vh: VoiceHold, state: HoldToTalk.State, reduceMotion: Boolean, modifier: Modifier = Modifier) {
    val s = state as? HoldToTalk.State.Listening
    // Needs both the hold flag and a Listening state; either alone shows nothing.
    if (!vh.holding || s == null) return
    val c = MikaTheme.colors
    // The hint text changes with the zone, not only the colour.
    val label = if (s.cancelArmed) stringResource(R.string.voice_release_cancel)
    else if (s.live) stringResource(R.string.voice_release_fill)
    else stringResource(R.string.voice_release_convert)
    Row(
        modifier.clip(CircleShape).background(if (s.cancelArmed) c.bad else c.accent).testTag("voice-bar"),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The wave goes flat while cancelling is armed; onAccent is used on both the accent and
        // bad backgrounds.
        VoiceWave(level = s.level, flat = s.cancelArmed, reduceMotion = reduceMotion, color = c.onAccent)
        Text(
            text = label,
            color = c.onAccent,
            maxLines = 1,
            style = BarLabel,
        )
    }
}

private val BarLabel = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
