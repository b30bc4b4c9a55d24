/*
 * Turns a press on the microphone control into a hold-to-talk voice take and draws its feedback.
 * holdGesture uses a 300 ms window to tell a tap from a hold. A hold calls VoiceHold.begin, which
 * checks the engine spec and mic access, starts a VoiceSource session and collects its events into
 * a HoldToTalk; drags go to drag, a lift goes to end, and any other exit goes to abort. The
 * composables read the HoldToTalk state flow, while rememberVoiceHold's effects react to Done and
 * Problem by passing text on, setting a toast or a sheet, and resetting the hold. VoiceHold's
 * holding, engine, sheet and toast are Compose state shared by the gesture code, those effects and
 * VoiceSheetHost.
 */
package com.pelberio.mika.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.ui.components.GlassBar
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.components.glassBlurSupported
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.SpeechFailure
import com.pelberio.mika.voice.VoiceSource
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Drives one hold-to-talk gesture: press starts the mic session, drag is
 * forwarded to the hold, lift releases it.
 */
class VoiceHold(
    private val voice: VoiceSource,
    private val scope: CoroutineScope,
) {
    /** Platform hooks, defaulted so a host with nothing to do costs nothing. */
    internal var ensureMic: () -> Boolean = { true }
    /**
     * begin calls it only after the engine spec and mic checks pass and just before the session
     * starts, so a refused press gives no buzz.
     */
    internal var haptic: () -> Unit = {}

    /**
     * One instance serves every press on this VoiceHold; begin resets it instead of replacing it,
     * so the state flow the composables collect is always this same object. MAX_MS is passed as
     * the second argument.
     */
    val hold = HoldToTalk(
        { System.currentTimeMillis() },
        MAX_MS,
        200L,
    )
    /**
     * Feeds the current session's events into hold. begin cancels any earlier one before
     * launching, and abort cancels and clears it; end leaves it running.
     */
    private var collector: Job? = null

    /** True while a session is live. */
    var holding by mutableStateOf(false)
        /**
         * Changed only by begin, end and abort; holdGesture reads it right after begin to learn
         * whether a session really started.
         */
        private set

    /** The engine label for the hint line. */
    var engine by mutableStateOf("")
        /**
         * Set from VoiceCopy.engine for the session's spec and kept between sessions; ListenCard
         * leaves out the chip while it is still empty.
         */
        private set

    /** The modal to show, when one should. */
    var sheet: VoiceSheet? by mutableStateOf(null)

    /** The Snackbar line. */
    var toast: String? by mutableStateOf(null)

    /**
     * Arms the press: either opens [VoiceSheet.Unavailable] or starts a live
     * session and collects its events into the hold.
     */
    fun begin() {
        // A second begin while a session is live is ignored, leaving the running session and its
        // collector untouched.
        if (holding) return // already holding a session
        // Clears a lingering toast so an old message does not sit under a new take.
        toast = null
        // The reset comes before the checks below, so the hold is fresh even when begin then
        // returns without starting anything.
        hold.reset()

        // The spec is read on every press, so a change of engine between presses takes effect on
        // the next one.
        val spec = voice.spec()
        // No session starts and holding stays false, so holdGesture drops the gesture and
        // VoiceSheetHost shows the sheet.
        if (spec is SpeechEngineSpec.Unavailable) {
            sheet = VoiceSheet.Unavailable(spec.why)
            return
        }
        // ensureMic may launch the permission request or set the Permission sheet as a side
        // effect; either way this press is dropped and the user must press again.
        if (!ensureMic()) return // no microphone access yet

        haptic()

        // The session is handed to hold.press before holding turns true and before any of its
        // events are collected.
        val session = voice.start()
        engine = VoiceCopy.engine(spec)
        hold.press(session)
        holding = true

        // end does not stop the collector, so one from an earlier session may still be running; it
        // is cancelled here so the old session stops feeding the hold.
        collector?.cancel()
        // Runs in the constructor's scope, so collection also ends when that scope is cancelled.
        collector = scope.launch { session.events.collect { hold.onEvent(it) } }
    }

    /** Forwards a drag of `upPx` against `thresholdPx` while a session is live. */
    fun drag(upPx: Float, thresholdPx: Float) {
        // upPx is positive when the finger has moved up from its first down, as holdGesture
        // computes it from down y minus current y.
        if (holding) hold.drag(upPx, thresholdPx)
    }

    /** Releases the live session. */
    fun end() {
        // Guards against a second release; abort has no such guard.
        if (!holding) return
        holding = false
        // The collector keeps running, so events that arrive after the release still reach the
        // hold.
        hold.release()
    }

    /** Tears the session down without a release and stops collecting its events. */
    fun abort() {
        // Runs even with no live session, since rememberVoiceHold calls it on every stop or
        // disposal and holdGesture calls it on any unfinished gesture.
        holding = false
        hold.dispose()
        collector?.cancel()
        collector = null
    }
}

/** How far a held finger must move up to arm cancelling the take. */
private val CancelLift = 96.dp

/** The current hold-to-talk state, or idle when there is no hold to follow. */
@Composable
fun voiceState(vh: VoiceHold?): HoldToTalk.State {
    // Without a VoiceHold, a shared flow fixed at Idle is collected, so the same collectAsState
    // call runs either way and callers always get a state.
    val flow: StateFlow<HoldToTalk.State> = vh?.hold?.state ?: IdleState
    return flow.collectAsState().value
}

/**
 * Nothing writes to it; it only gives voiceState a StateFlow to collect when there is no hold.
 */
private val IdleState = MutableStateFlow<HoldToTalk.State>(HoldToTalk.State.Idle)

/**
 * Press handling for the mic: each gesture is handed the tap callback, the hold and the
 * cancel lift converted to pixels. The input restarts when the hold or the lift changes.
 */
@Composable
fun Modifier.holdToTalk(vh: VoiceHold, onTap: () -> Unit): Modifier {
    // The 96 dp lift becomes pixels for the current density, e.g. 288 px at density 3, the unit of
    // pointer positions.
    val threshold = with(LocalDensity.current) { CancelLift.toPx() }
    // When vh or threshold changes, the running gesture coroutine is cancelled and restarted, and
    // holdGesture's finally block then aborts any live hold.
    return pointerInput(vh, threshold) {
        // awaitEachGesture waits for every pointer to lift before calling holdGesture again, so
        // each press is handled once.
        awaitEachGesture { holdGesture(onTap, vh, threshold) }
    }
}

/**
 * Bar shown while a hold is listening: the voice wave and a release hint, on the accent
 * colour, or on the bad colour while cancelling is armed. Shows nothing otherwise.
 */
@Composable
fun VoiceBarCover(vh: VoiceHold, state: HoldToTalk.State, reduceMotion: Boolean, modifier: Modifier = Modifier) {
    // Only Listening carries the level, live and cancelArmed flags this bar needs.
    val s = state as? HoldToTalk.State.Listening
    // holding turns false in end and abort, so checking it as well hides the bar on lift even if
    // the state is still Listening.
    if (!vh.holding || s == null) return
    val c = MikaTheme.colors
    // The hint text changes with the zone, not only the colour.
    val label = if (s.cancelArmed) stringResource(R.string.voice_release_cancel)
    else if (s.live) stringResource(R.string.voice_release_fill)
    else stringResource(R.string.voice_release_convert)
    // The pill turns the bad colour while cancel is armed; the wave and label stay onAccent on
    // either background.
    Row(
        modifier.clip(CircleShape).background(if (s.cancelArmed) c.bad else c.accent).testTag("voice-bar"),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // flat while cancel is armed, so the wave drops to still, short bars in the cancel zone.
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

private val HeadText = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

private val ChipText = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp)

/**
 * Monospace gives every digit the same width, so the ticking clock does not shift the row.
 */
private val TimeText = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)

private val ListenText = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)

private val FootText = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp)

/**
 * 录音卡：标题、引擎标签与计时一行，下面是听到的文字和底部提示；
 * 取消待命时加红框，文字划掉并变淡。
 */
@Composable
private fun ListenCard(
    listening: HoldToTalk.State.Listening,
    title: String,
    engine: String,
    backdrop: GlassBackdrop?,
) {
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(22.dp)
    // The red frame is added only while cancel is armed; otherwise the empty Modifier leaves the
    // GlassBar as it is.
    val armedFrame =
        if (listening.cancelArmed) {
            Modifier.border(1.5.dp, c.bad, shape)
        } else {
            Modifier
        }
    GlassBar(
        Modifier
            .fillMaxWidth()
            .testTag("voice-listen")
            .then(armedFrame),
        backdrop,
        shape,
    ) {
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // While cancel is armed the dot turns the bad colour and stops pulsing.
                RecDot(armed = listening.cancelArmed)
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = c.ink2,
                    style = HeadText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The chip is left out while the engine label is empty, as it is before any
                // session has begun.
                if (engine.isNotEmpty()) {
                    Text(
                        engine,
                        style = ChipText,
                        color = c.ink2,
                        maxLines = 1,
                        modifier =
                            Modifier
                                .background(c.fill, RoundedCornerShape(7.dp))
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
                // The title and this spacer both have weight 1, so they split the leftover width
                // equally and the clock ends up at the far end.
                Spacer(Modifier.weight(1f))
                Text(ChatCopy.clock(listening.elapsedMs), style = TimeText, color = c.ink3)
            }
            val words =
                buildAnnotatedString {
                    // Until any words arrive, a grey prompt shows instead, chosen by live: one
                    // string for live transcription and another for plain recording.
                    if (listening.stable.isEmpty() && listening.tail.isEmpty()) {
                        withStyle(SpanStyle(color = c.ink3)) {
                            val say =
                                if (listening.live) R.string.voice_say_now else R.string.voice_recording
                            append(stringResource(say))
                        }
                    } else {
                        // 定了的词深字，流动的浅灰。
                        withStyle(SpanStyle(color = c.ink)) { append(listening.stable) }
                        withStyle(SpanStyle(color = c.ink2)) { append(listening.tail) }
                    }
                }
            // The text keeps a 54 dp minimum height; past six lines it is cut with an ellipsis.
            Text(
                words,
                style =
                    if (listening.cancelArmed) {
                        // Struck through, and faded to 40 % alpha below, while the finger is in
                        // the cancel zone.
                        ListenText.copy(textDecoration = TextDecoration.LineThrough)
                    } else {
                        ListenText
                    },
                overflow = TextOverflow.Ellipsis,
                maxLines = 6,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .heightIn(min = 54.dp)
                        .alpha(if (listening.cancelArmed) 0.4f else 1f),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The footer follows live, the same choice as the empty prompt above.
                Text(
                    stringResource(if (listening.live) R.string.voice_foot_live else R.string.voice_foot_convert),
                    style = FootText,
                    color = c.ink3,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Nothing shows while countdown returns null; otherwise its text appears in the
                // warning colour.
                VoiceCopy.countdown(listening.elapsedMs)?.let { cd ->
                    Text(cd, style = FootText, color = c.warn)
                }
            }
        }
    }
}

@Stable private val SheetBody = TextStyle(fontSize = 13.5.sp, lineHeight = 20.sp)

/** 權限 / 錯誤 bottom sheet. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun VoiceSheetHost(vh: VoiceHold, onPickSpeech: () -> Unit) {
    // Draws nothing while no sheet is set; begin, ensureMic or the state effect in
    // rememberVoiceHold can set one and open it.
    val sheet = vh.sheet ?: return
    val c = MikaTheme.colors
    val context = LocalContext.current
    val title: String
    val body: String
    val action: String
    val go: () -> Unit
    // Every branch sets title, body, action and go; Permission and MicBlocked share a branch and
    // differ only in title and body text.
    when (sheet) {
        VoiceSheet.Permission, VoiceSheet.MicBlocked -> {
            val mic = sheet == VoiceSheet.MicBlocked
            title = stringResource(if (mic) R.string.voice_mic_blocked_title else R.string.voice_permission_title)
            body = stringResource(if (mic) R.string.voice_mic_blocked_body else R.string.voice_permission_body)
            action = stringResource(R.string.voice_permission_open)
            // Opens this app's system settings page so the microphone permission can be granted
            go = remember(context) {
                { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
        is VoiceSheet.Unavailable -> {
            title = stringResource(R.string.voice_unavailable_title)
            body = VoiceCopy.unavailable(sheet.why)
            action = stringResource(R.string.voice_go_pick)
            // The action hands off to the caller's picker, leaving the choice of another engine to
            // the host.
            go = onPickSpeech
        }
    }
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a partial height.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sheetShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    // Dismissing only clears vh.sheet; the early return above then drops the sheet on the next
    // recomposition.
    val onDismiss = remember(vh) { { vh.sheet = null } }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, shape = sheetShape, containerColor = c.surface) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 20.dp, end = 20.dp, bottom = 18.dp).testTag("voice-sheet")) {
            Text(title, color = c.ink, style = MikaType.title)
            Text(body, color = c.ink2, style = SheetBody, modifier = Modifier.padding(top = 8.dp))
            Row(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val okLabel = stringResource(R.string.ok_got_it)
                val onOk = remember(vh) { { vh.sheet = null } }
                MikaButton(okLabel, onOk, Modifier.weight(1f), ButtonKind.Tonal, ButtonSize.Medium)
                // Keyed on go as well, because in the Unavailable branch go is the caller's
                // onPickSpeech, which can differ between compositions.
                val onAction = remember(vh, go) {
                    {
                        // The sheet is cleared before go runs, so it is not showing when the user
                        // returns from settings or the picker.
                        vh.sheet = null
                        go()
                    }
                }
                MikaButton(action, onAction, Modifier.weight(1f), size = ButtonSize.Medium)
            }
        }
    }
}

private const val HOLD_MS = 300L

private const val COUNTDOWN_MS = 10_000L

private const val MIN_TOTAL_MS = 500L

private const val MAX_MS = 60_000L

private const val WAVE_BARS = 14

private val HintText = TextStyle(
    fontSize = 13.sp,
    lineHeight = 18.sp,
    fontWeight = FontWeight.Medium,
)

private val ToastText = TextStyle(
    fontSize = 13.5.sp,
    lineHeight = 19.sp,
)

// Draws the animated wave of bars for the voice-hold control.
@Composable
fun VoiceWave(level: Float, flat: Boolean, reduceMotion: Boolean, color: Color) {
    // level is clamped to 0..1; flat draws short bars of fixed height.
    val target = if (flat) 0f else level.coerceIn(0f, 1f)
    // Under reduced motion the level jumps straight to its target; otherwise it eases over 120 ms
    // between level updates.
    val animLevel by animateFloatAsState(
        target,
        label = "wave-level",
        animationSpec = if (reduceMotion) snap() else tween(120),
    )
    // Infinite wiggle phase; skipped when reduceMotion or flat (static wave).
    val phase = if (reduceMotion || flat) 0f else {
        // The infinite transition is only in composition while the wave moves; switching to flat
        // or reduced motion drops it, and the phase becomes 0.
        val t by rememberInfiniteTransition(label = "wave")
            .animateFloat(
                0f, (2f * Math.PI).toFloat(),
                infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
                label = "wave-phase",
            )
        t
    }
    Row(
        Modifier.height(22.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(WAVE_BARS) { i ->
            val envelope = 8f + 14f * abs(sin(i * 1.7f))           // fixed per-bar shape
            // 0.55 ± 0.45 swings between 0.1 and 1.0 as phase turns, shifted 0.9 radians per bar
            // so the bars ripple in turn; reduced motion holds it at 1.
            val wiggle = if (reduceMotion) 1f else 0.55f + 0.45f * sin(i * 0.9f + phase)
            // For bar 1 the envelope is 8 + 14 × sin 1.7 ≈ 21.9. At level 1 with wiggle 1 that
            // gives 21.9 dp, just inside the 22 dp row; at level 0 it gives 5 + 16.9 × 0.25 ≈ 9.2
            // dp, so silence still shows bars. flat sets every bar to 4 dp.
            val v = if (flat) 4f else 5f + (envelope - 5f) * (0.25f + 0.75f * animLevel) * wiggle
            Box(
                Modifier.width(3.dp).height(v.dp)
                    .background(color, RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * Floating voice overlay: a cancel hint above the listening card, plus a toast when not listening.
 * The whole column is drawn above its anchor (zero height in layout), separated by a small gap.
 */
@Composable
fun VoiceFloat(vh: VoiceHold, state: HoldToTalk.State, title: String, backdrop: GlassBackdrop?, reduceMotion: Boolean) {
    // In whole pixels because placement offsets are ints.
    val gap = with(LocalDensity.current) { 12.dp.roundToPx() }
    val listening = state as? HoldToTalk.State.Listening
    // Keeps the last Listening state so the card can still render while it animates out.
    val last = remember { arrayOfNulls<HoldToTalk.State.Listening>(1) }
    // A plain array rather than state, so this write during composition causes no extra
    // recomposition; only the card below reads it.
    if (listening != null) last[0] = listening
    // The unbounded max height lets the column be as tall as it needs. E.g. a 180 px column with a
    // 36 px gap (12 dp at density 3) is placed at y = -216, wholly above the anchor's top.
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
            // False whenever there is no Listening state, so the hint fades out in its un-armed
            // look.
            val armed = listening != null && listening.cancelArmed
            // Needs both holding and a Listening state, so the hint can fade on lift while the
            // card, which needs only a Listening state, stays.
            AnimatedVisibility(
                visible = vh.holding && listening != null,
                enter = fadeIn(tween(if (reduceMotion) 0 else 200)),
                exit = fadeOut(tween(if (reduceMotion) 0 else 150)),
            ) {
                CancelHint(armed, Modifier.padding(bottom = 14.dp))
            }
            // Besides the fade and a scale from 98 %, the card slides in from a twelfth of its
            // height below, e.g. 20 px for a 240 px card.
            AnimatedVisibility(
                visible = listening != null,
                enter = if (reduceMotion) fadeIn(snap())
                    else fadeIn(tween(200)) +
                        slideInVertically(tween(200), remember { { it: Int -> it / 12 } }) +
                        scaleIn(tween(200), initialScale = 0.98f),
                exit = fadeOut(tween(if (reduceMotion) 0 else 150)),
            ) {
                // Reads last[0] instead of listening, which is already null during the exit, so
                // the card keeps its final words while fading out.
                last[0]?.let { ListenCard(it, title, vh.engine, backdrop) }
            }
            val toast = vh.toast
            // The toast only shows when there is no Listening state, so it never appears together
            // with the card.
            if (toast != null && listening == null) VoiceToast(toast)
        }
    }
}



// Cancel hint shown while a voice press is held; its colors and label follow the arming state.

@Composable
private fun CancelHint(
    armed: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = MikaTheme.colors
    val pillShape = RoundedCornerShape(16.dp)
    val background =
        if (armed) {
            c.bad
        } else {
            c.surface
        }
    val foreground =
        if (armed) {
            c.onAccent
        } else {
            c.ink2
        }
    Row(
        modifier =
            modifier
                .floatShadow(c, pillShape)
                .background(color = background, shape = pillShape)
                .padding(horizontal = 14.dp, vertical = 7.dp)
                .testTag("voice-cancel-hint"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description because the text beside it carries the meaning.
        Icon(
            imageVector = MikaIcons.up,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = foreground,
        )
        // Once armed, the label changes from the slide hint to the same release-to-cancel text
        // that VoiceBarCover uses.
        Text(
            text =
                stringResource(
                    if (armed) {
                        R.string.voice_release_cancel
                    } else {
                        R.string.voice_slide_cancel
                    },
                ),
            color = foreground,
            style = HintText,
        )
    }
}



// --- recording dot ---

@Composable
private fun RecDot(armed: Boolean) {
    val c = MikaTheme.colors
    val re = MikaTheme.reduceMotion
    // the outward "live" halo around the dot. Only the un-armed dot pulses,
    // and never under reduced motion.
    val pulse = if (armed || re) 0f else {
        // The transition is composed only while the halo can pulse. pulse goes from 0 to 1 and
        // back, 600 ms each way, so one full beat takes 1.2 s.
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
                // The halo's radius is the dot radius plus up to 5 dp, e.g. 4 + 5 = 9 dp at full
                // pulse on this 8 dp dot; at 0 nothing is drawn.
                if (pulse > 0f) drawCircle(color = soft, radius = size.minDimension / 2f + 5.dp.toPx() * pulse)
                // Drawn after the halo so the dot sits on top of it.
                drawCircle(color = dot)
            },
    )
}

@Composable
private fun VoiceToast(text: String) {
    val c = MikaTheme.colors
    // Bg-coloured text on an ink pill at 88 % alpha, the reverse of the usual colours.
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
        // Under reduced motion the spinner stops turning but stays visible.
        Spinner(Modifier.size(13.dp), spinning = !MikaTheme.reduceMotion, trackColor = c.accentSoft, headColor = c.accent)
        Text(stringResource(R.string.voice_converting), maxLines = 1, style = MikaType.body, color = c.ink2)
    }
}

@Composable
fun VoicePlaceholder(mode: ComposerMode, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The text comes from ChatCopy for the composer mode and is cut to one line.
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
    // Once fully undimmed, the receiver comes back unchanged, with no graphics layer added.
    if (p == 0f) return this
    return graphicsLayer {
        // At full dim, p = 1, the content is drawn at 45 % alpha.
        alpha = 1f - p * 0.55f
        if (glassBlurSupported) {
            // The blur radius grows with p up to 1.5 dp, e.g. 3 px at density 2. Under half a
            // pixel, early in the fade, the effect is set to null.
            val r = 1.5.dp.toPx() * p
            renderEffect =
                if (r >= 0.5f) BlurEffect(r, r, TileMode.Clamp) else null
        }
    }
}

/** How long a press may last and still count as a tap. */
private const val TAP_WINDOW_MS = 300L

/**
 * Runs once per press: it first tells a tap from a hold, then for a hold follows the same pointer
 * until it lifts.
 */
private suspend fun AwaitPointerEventScope.holdGesture(
    onTap: () -> Unit,
    vh: VoiceHold,
    threshold: Float,
) {
    val down = awaitFirstDown()
    // Consumed at once so other handlers do not also act on this press.
    down.consume()

    // true: lifted in the window (a tap); false: lost or moved past touch slop;
    // null: the window expired with the finger still down (a hold).
    val outcome = withTimeoutOrNull(TAP_WINDOW_MS) {
        while (true) {
            val event = awaitPointerEvent()
            // Only the first pointer is followed; other fingers are ignored.
            val change = event.changes.find { it.id == down.id }
            when {
                // The pointer is no longer reported, so the press counts as neither a tap nor a
                // hold.
                change == null -> return@withTimeoutOrNull false
                // Lifted within the window: the up is consumed and the press counts as a tap.
                !change.pressed -> {
                    change.consume()
                    return@withTimeoutOrNull true
                }
                (change.position - down.position).getDistance() > viewConfiguration.touchSlop ->
                    return@withTimeoutOrNull false
            }
        }
        // The loop only leaves through its returns, so this value is never produced; it only gives
        // the lambda a Boolean result.
        @Suppress("UNREACHABLE_CODE")
        false
    }

    // E.g. a 200 ms press that lifts in place is a tap, while a press still held in place at 300
    // ms times out and starts a hold.
    when (outcome) {
        true -> {
            onTap()
            return
        }
        // Moved past touch slop or lost inside the window: neither callback runs.
        false -> return
        null -> {
            // begin can refuse the press and open a sheet or the permission request instead.
            vh.begin()
            if (!vh.holding) return // an Unavailable sheet or no microphone access
        }
    }

    // Track the held finger until it lifts; abort if the gesture ends any other way.
    var completed = false
    // completed marks a normal end. Any other exit, such as cancellation when pointerInput
    // restarts or leaves composition, reaches finally with it false and aborts the take.
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.find { it.id == down.id }
            // A lift or a lost pointer both end tracking normally and release the take through
            // end, not abort.
            if (change == null || !change.pressed) {
                change?.consume()
                break
            }
            change.consume()
            // Measured from the first down, e.g. down at y = 900 and the finger at y = 600 passes
            // 300 px up, with the 288 px threshold at density 3.
            vh.drag(down.position.y - change.position.y, threshold)
        }
        completed = true
        // completed is set first, so if end throws, finally does not also abort.
        vh.end()
    } finally {
        if (!completed) vh.abort()
    }
}

/** Remembers a [VoiceHold] for [voice], or null when there is no voice source or it is turned off. */
@Composable
fun rememberVoiceHold(voice: VoiceSource?, onText: (String) -> Unit): VoiceHold? {
    // Keyed on voice only, so the spec is checked once per voice source and not on every
    // composition.
    val off = remember(voice) {
        val spec = voice?.spec()
        voice == null || (spec is SpeechEngineSpec.Unavailable && spec.why == SpeechEngineSpec.Why.Off)
    }
    val scope = rememberCoroutineScope()
    // When voice or off changes, a new VoiceHold, with its own hold and state, is made; the
    // lifecycle effect below, keyed on vh, aborts the old one.
    val vh = remember(voice, off) {
        if (off || voice == null) null else VoiceHold(voice, scope)
    } ?: return null

    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // The result callback only records the answer through MicPermission; the press that asked does
    // not resume, so the user presses again.
    val recorded = remember(context) { { granted: Boolean -> MicPermission.record(context, granted) } }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), recorded)
    // These hooks are reassigned on each recomposition, but remember keeps the same lambda while
    // its keys stay the same.
    vh.haptic = remember(haptics) { { haptics.performHapticFeedback(HapticFeedbackType.LongPress) } }
    vh.ensureMic = remember(context, vh, permission) {
        {
            // Checked on every call, so a grant made in system settings is seen on the next press.
            val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
            if (granted) {
                true
            } else {
                val activity = context.findActivity()
                // The system dialog is not getting asked again, Settings is the only way.
                val permanentlyDenied = MicPermission.denied(context) &&
                    activity != null &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.RECORD_AUDIO,
                    )
                // Access missing: the settings sheet when the system dialog would not appear,
                // otherwise the system request. Both return false so begin stops.
                if (permanentlyDenied) {
                    vh.sheet = VoiceSheet.Permission
                } else {
                    permission.launch(Manifest.permission.RECORD_AUDIO)
                }
                false
            }
        }
    }

    // Collected here too, to drive the effects below.
    val state by vh.hold.state.collectAsState()
    // Keyed on the state value, so each Done or Problem is handled once, followed by reset so the
    // hold does not stay on a finished state.
    LaunchedEffect(state) {
        when (val s = state) {
            is HoldToTalk.State.Done -> {
                // The text goes out through onText before reset clears the state.
                onText(s.text)
                vh.hold.reset()
            }
            is HoldToTalk.State.Problem -> {
                when (val why = s.why) {
                    // A null reason gets the no-match toast, which the toast effect below clears
                    // after 2 s rather than 3.5 s.
                    null -> vh.toast = VoiceCopy.NO_MATCH
                    is SpeechFailure.Unavailable -> vh.sheet = VoiceSheet.Unavailable(why.why)
                    // ensureMic is asked again. When access is missing it requests access or shows
                    // the Permission sheet and returns false; only when access is granted anyway
                    // does MicBlocked appear.
                    SpeechFailure.NoPermission -> if (vh.ensureMic()) vh.sheet = VoiceSheet.MicBlocked
                    // An audio error shows the same MicBlocked sheet.
                    SpeechFailure.AudioError -> vh.sheet = VoiceSheet.MicBlocked
                    else -> vh.toast = VoiceCopy.failure(why)
                }
                vh.hold.reset()
            }
            else -> Unit
        }
    }
    // Tick the hold every 100ms while listening.
    val listening = state is HoldToTalk.State.Listening
    // When listening turns false, the effect restarts with the flag false and the loop exits at
    // once; a 3 s take gets about 30 ticks.
    LaunchedEffect(listening) {
        while (listening) {
            delay(100)
            vh.hold.tick()
        }
    }
    // Keyed on the toast text, so a new toast restarts the timer and clearing it ends the effect.
    LaunchedEffect(vh.toast) {
        val t = vh.toast ?: return@LaunchedEffect
        // The no-match toast is matched by value for its shorter 2 s life; any other toast lasts
        // 3.5 s.
        delay(if (t == VoiceCopy.NO_MATCH) 2000L else 3500L)
        vh.toast = null
    }
    // Stop the hold when the screen stops or leaves composition.
    LifecycleStartEffect(vh) {
        // Runs when the lifecycle drops below started, when vh changes, or when this leaves
        // composition, so a take is aborted as soon as the screen stops.
        onStopOrDispose { vh.abort() }
    }
    return vh
}
