package com.pelberio.mika.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.voice.HoldToTalk
import kotlinx.coroutines.flow.MutableStateFlow

private const val HOLD_MS = 300L
private const val COUNTDOWN_MS = 10_000L
private const val MIN_TOTAL_MS = 500L
/**
 * 60_000 ms is one minute.
 */
private const val MAX_MS = 60_000L
private const val WAVE_BARS = 14

private val CancelLift = 80.dp

private val BarLabel = TextStyle(
    fontSize = 15.sp,
    lineHeight = 20.sp,
    fontWeight = FontWeight.Medium,
)
private val HintText = TextStyle(
    fontSize = 13.sp,
    lineHeight = 18.sp,
    fontWeight = FontWeight.Medium,
)
private val HeadText = TextStyle(
    fontSize = 12.5.sp,
    lineHeight = 17.sp,
)
private val ChipText = TextStyle(
    fontSize = 11.5.sp,
    lineHeight = 15.sp,
)
/**
 * The "tnum" font feature selects tabular figures, so every digit has the same width and a
 * changing time readout keeps a steady width.
 */
private val TimeText = TextStyle(
    fontSize = 12.5.sp,
    lineHeight = 17.sp,
    fontFeatureSettings = "tnum",
)
private val ListenText = TextStyle(
    fontSize = 18.sp,
    lineHeight = 27.sp,
)
private val FootText = TextStyle(
    fontSize = 12.sp,
    lineHeight = 16.sp,
)
private val ToastText = TextStyle(
    fontSize = 13.5.sp,
    lineHeight = 19.sp,
)
private val SheetBody = TextStyle(
    fontSize = 14.sp,
    lineHeight = 23.sp,
)

/**
 * A private top-level value, so one flow instance starting at Idle is shared across this file.
 */
private val IdleState = MutableStateFlow<HoldToTalk.State>(HoldToTalk.State.Idle)
