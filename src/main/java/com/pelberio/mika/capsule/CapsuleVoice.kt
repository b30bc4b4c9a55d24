/*
 * Draws the hold-to-talk overlay: a dimmed full-screen layer holding a row of two drop targets
 * (cancel and edit) and a card that shows the live transcript, a clock, a wave and a hint line.
 * CapsuleVoicePanel's measure policy stacks the targets and the card above the anchor, or below it
 * when the stack would cross the top inset. It writes that choice into state that Panel reads to
 * word its foot text. Targets reports both target bounds in screen coordinates into talk.cancelAt
 * and talk.editAt. The code reads talk.aim back to pick the glowing target and the card's styling.
 */
package com.pelberio.mika.capsule

import android.view.View
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.ChatCopy
import com.pelberio.mika.ui.Spinner
import com.pelberio.mika.ui.VoiceWave
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.HoldToTalk

/**
 * Voice overlay shown while the capsule is held to talk.
 *
 * Dragging onto the cancel target or the edit target changes where the words
 * go when the finger is released.
 *
 * The two targets sit above the panel, or below it when there is no room
 * above the anchor.
 */
@Composable
fun CapsuleVoicePanel(
    talk: CapsuleTalk,
    anchorTop: Int,
    anchorBottom: Int,
    insetTop: Int,
    insetBottom: Int,
) {
    // Returning before any remember means the dim fade and the below flag leave composition while
    // inactive, so each new session fades in from zero again.
    if (!talk.active) return

    val c = MikaTheme.colors
    val state by talk.hold.state.collectAsState()
    val view = LocalView.current
    var shown by remember { mutableStateOf(false) }
    // shown starts false and turns true after the first frame, so the backdrop animates from 0 to
    // DIM over 200 ms instead of popping in; reduced motion snaps straight to DIM.
    LaunchedEffect(Unit) { shown = true }
    val dim by animateFloatAsState(
        targetValue = if (shown) DIM else 0f,
        animationSpec = if (MikaTheme.reduceMotion) snap() else tween(200),
        label = "voice-dim",
    )

    // Whether the panel was placed below the anchor; the foot text follows it.
    var below by remember { mutableStateOf(false) }

    // The policy is rebuilt when an inset or anchor edge changes; it also writes the remembered
    // below state, so Panel recomposes with the matching foot text.
    val measure = remember(insetTop, insetBottom, anchorTop, anchorBottom) {
        MeasurePolicy { measurables, constraints ->
            val free = constraints.copy(minWidth = 0, minHeight = 0)
            // Index 0 is Targets and index 1 is Panel, following the order of the content lambda;
            // swapping the two children there would swap their roles here.
            val targets = measurables[0].measure(free)
            val card = measurables[1].measure(free)

            val gap = PanelGap.roundToPx()
            val between = TargetsGap.roundToPx()
            // Example at density 1: targets 100 px tall, 18 px between, card 200 px gives a stack
            // of 318 px; with insetTop 24 the top limit is 40.
            val stack = targets.height + between + card.height
            val top = insetTop + gap
            val bottom = constraints.maxHeight - insetBottom - gap

            // With anchorTop 300 the stack would start at 300 - 16 - 318 = -34, which is above the
            // limit of 40, so the layout flips below the anchor.
            val flip = anchorTop - gap - stack < top
            // Written only on a change, so a measure pass that keeps the same side schedules no
            // extra recomposition.
            if (flip != below) below = flip

            // Flipped with anchorBottom 360 gives y = 376; the upper clamp keeps the stack above
            // the bottom inset, and the lower clamp runs last, so the top limit wins when the
            // stack is taller than the free space.
            val y = (if (flip) anchorBottom + gap else anchorTop - gap - stack)
                .coerceAtMost(bottom - stack)
                .coerceAtLeast(top)

            // The layout claims the whole area so the dim background covers the screen behind the
            // stack.
            layout(constraints.maxWidth, constraints.maxHeight) {
                val x = ((constraints.maxWidth - card.width) / 2)
                // When flipped the card goes nearest the anchor with the targets under it;
                // otherwise the targets sit on top and the card sits next to the anchor. Both are
                // centred horizontally.
                if (flip) {
                    card.place(x, y)
                    targets.place(
                        (constraints.maxWidth - targets.width) / 2,
                        y + card.height + between,
                    )
                } else {
                    targets.place((constraints.maxWidth - targets.width) / 2, y)
                    card.place(x, y + targets.height + between)
                }
            }
        }
    }

    Layout(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = dim))
            .testTag("capsule-voice"),
        measurePolicy = measure,
        content = {
            Targets(
                talk = talk,
                show = talk.byTouch && !talk.released,
                onPlaced = { canRect, keyRect ->
                    talk.cancelAt = canRect.onScreen(view)
                    talk.editAt = keyRect.onScreen(view)
                },
            )
            Panel(talk, state, below)
        },
    )
}

/** boundsInWindow() gives window-relative coordinates; aim wants the screen. */
private fun Rect.onScreen(view: View): Rect {
    // The host view's screen position is read on every call, so each new placement uses its
    // current offset.
    val out = IntArray(2)
    view.getLocationOnScreen(out)
    return translate(Offset(out[0].toFloat(), out[1].toFloat()))
}

@Composable
private fun Targets(talk: CapsuleTalk, show: Boolean, onPlaced: (Rect, Rect) -> Unit) {
    // Both bounds are reported whenever one side is placed and the other
    // already has been.
    val placed = remember { arrayOf(Rect.Zero, Rect.Zero) }
    // Slot 0 holds cancel and slot 1 holds edit; Rect.Zero counts as empty, so nothing is reported
    // until both targets have been placed at least once.
    fun place(k: Int, ofGroup: Rect) {
        placed[k] = ofGroup
        if (!placed[1 - k].isEmpty) onPlaced(placed[0], placed[1])
    }
    // Hiding by alpha instead of leaving the row out keeps both targets laid out and reporting
    // bounds, and keeps measurables[0] present for the measure policy.
    Row(
        modifier = Modifier.alpha(if (show) 1f else 0f),
        horizontalArrangement = Arrangement.spacedBy(56.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel is the target drawn in the bad colour when hot.
        Target(MikaIcons.Close, stringResource(R.string.capsule_voice_cancel),
            show && talk.aim == CapsuleVoice.Drop.Cancel,
            bad = true, { place(0, it) })
        // The edit target uses the accent fill when hot.
        Target(MikaIcons.Edit, stringResource(R.string.capsule_voice_edit),
            show && talk.aim == CapsuleVoice.Drop.Edit,
            bad = false, { place(1, it) })
    }
}

@Composable
private fun Target(
    icon: ImageVector,
    label: String,
    hot: Boolean,
    bad: Boolean,
    onPlaced: (Rect) -> Unit,
) {
    val c = MikaTheme.colors
    // A hot target grows to 118 percent over 150 ms, or snaps there under reduced motion.
    val scale by animateFloatAsState(
        targetValue = if (hot) 1.18f else 1f,
        animationSpec = if (MikaTheme.reduceMotion) snap() else tween(150),
        label = "target",
    )
    // Filled only while the finger is over the target.
    val fill = when {
        // Order matters: a target that is not hot always gets the translucent surface, whatever
        // bad says.
        !hot -> c.surface.copy(alpha = 0.95f)
        bad -> c.bad
        else -> c.accent
    }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // onGloballyPositioned comes before graphicsLayer, so the reported bounds are the unscaled
        // 62 dp circle and the drop area does not grow with the hot scale.
        Box(
            Modifier
                .size(TargetSize)
                .onGloballyPositioned { onPlaced(it.boundsInWindow()) }
                // Scales about the centre, so the target grows in place.
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .glass(c, CircleShape, shadow = false)
                .background(fill, CircleShape)
                .testTag(if (bad) "capsule-voice-cancel" else "capsule-voice-edit"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon turns to onAccent only when hot, to contrast with the coloured fill.
            Icon(
                icon, contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (hot) c.onAccent else c.ink,
            )
        }
        // White on the dimmed backdrop rather than themed ink.
        Text(label, color = Color.White, maxLines = 1, style = TargetText)
    }
}

@Composable
private fun Panel(talk: CapsuleTalk, state: HoldToTalk.State, below: Boolean) {
    val c = MikaTheme.colors
    // live is null in any state other than Listening, which blanks the words, clock and wave level
    // below.
    val live = state as? HoldToTalk.State.Listening
    // done covers both a released finger and the Converting state.
    val done = talk.released || state is HoldToTalk.State.Converting
    // Once done, the aim is forced to Send, so a cancel or edit aim no longer styles the card.
    val aim = if (done) CapsuleVoice.Drop.Send else talk.aim
    val cancel = aim == CapsuleVoice.Drop.Cancel
    val edit = aim == CapsuleVoice.Drop.Edit

    // A cancel aim adds a 1.5 dp border in the bad colour around the card.
    Column(
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .widthIn(max = 520.dp) // caps the width on wide screens
            .fillMaxWidth()
            .glass(c, PanelShape, shadow = false)
            .then(if (cancel) Modifier.border(1.5.dp, c.bad, PanelShape) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("capsule-voice-panel"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The dot's colour carries the aim.
            val dot = when {
                // Cancel shows the bad colour, edit or done shows the muted ink, and plain
                // listening shows the accent.
                cancel -> c.bad
                edit || done -> c.ink2
                else -> c.accent
            }
            Box(Modifier.size(8.dp).drawBehind { drawCircle(dot) })
            // weight with fill = false lets the title shrink and ellipsize only when the row runs
            // short of room, while the later Spacer takes the leftover width and pushes the clock
            // to the end.
            Text(
                text = talk.title,
                modifier = Modifier.weight(1f, fill = false),
                color = c.ink2,
                style = HeadText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The engine chip appears only when talk.engine is non-empty.
            if (talk.engine.isNotEmpty()) {
                Text(
                    talk.engine,
                    Modifier.background(c.fill, RoundedCornerShape(7.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = c.ink2, style = ChipText, maxLines = 1,
                )
            }
            Spacer(Modifier.weight(1f))
            if (live != null) {
                // The clock appears only while listening, formatted from elapsedMs.
                Text(ChatCopy.clock(live.elapsedMs), color = c.ink3, style = TimeText)
            }
        }

        // stable and tail are joined to test for words; the annotated string below styles each
        // part on its own.
        val text = live?.let { it.stable + it.tail }.orEmpty()
        // No placeholder once any words exist or the panel is done; otherwise the live flag picks
        // between the say-now and recording prompts.
        val placeholder = when {
            text.isNotEmpty() || done -> ""
            live?.live == true -> stringResource(R.string.voice_say_now)
            else -> stringResource(R.string.voice_recording)
        }
        // stable is drawn in ink and tail in the lighter ink2; with no words, the placeholder is
        // drawn in ink3.
        val spoken = buildAnnotatedString {
            if (text.isNotEmpty()) {
                withStyle(SpanStyle(color = c.ink)) { append(live?.stable.orEmpty()) }
                withStyle(SpanStyle(color = c.ink2)) { append(live?.tail.orEmpty()) }
            } else {
                withStyle(SpanStyle(color = c.ink3)) { append(placeholder) }
            }
        }

        // While converting with no words yet, a spinner stands in for the body.
        if (done && text.isEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp).heightIn(min = 52.dp)
                    .testTag("capsule-voice-converting"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            ) {
                Spinner(
                    Modifier.size(15.dp),
                    !MikaTheme.reduceMotion,
                    trackColor = c.accentSoft, headColor = c.accent,
                )
                Text(
                    stringResource(R.string.voice_converting),
                    color = c.ink2, style = SaidText, maxLines = 1,
                )
            }
        } else {
            // A cancel aim fades the words to 40 percent and strikes them through; five lines at
            // most, then an ellipsis.
            Text(
                text = spoken,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp).heightIn(min = 52.dp)
                    .alpha(if (cancel) 0.4f else 1f),
                style = if (cancel) SaidText.copy(textDecoration = TextDecoration.LineThrough) else SaidText,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Hidden while converting rather than left standing still.
        if (!done) {
            Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
                // The wave gets level 0 when not listening, and goes flat and muted while cancel
                // is aimed.
                VoiceWave(
                    level = live?.level ?: 0f,
                    flat = cancel,
                    reduceMotion = MikaTheme.reduceMotion,
                    color = when {
                        cancel || edit -> c.ink3
                        else -> c.accent
                    },
                )
            }
            // Branch order matters: without touch the accessibility hint always wins, then cancel,
            // then edit; the two final cases pick up or down wording from the below flag.
            Text(
                text = when {
                    !talk.byTouch -> stringResource(R.string.capsule_voice_foot_a11y)
                    cancel -> stringResource(R.string.capsule_voice_foot_cancel)
                    edit -> stringResource(R.string.capsule_voice_foot_edit)
                    live?.live == true ->
                        stringResource(if (below) R.string.capsule_voice_foot_send_down else R.string.capsule_voice_foot_send_up)
                    else ->
                        stringResource(if (below) R.string.capsule_voice_foot_convert_down else R.string.capsule_voice_foot_convert_up)
                },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = c.ink3, style = FootText, maxLines = 2,
            )
        }
    }
}

/**
 * PanelGap keeps the stack off both the anchor and the insets; TargetsGap separates the targets
 * from the card.
 */
private val PanelGap = 16.dp
private val TargetsGap = 18.dp
private val TargetSize = 62.dp
private val PanelShape = RoundedCornerShape(24.dp)
/**
 * Alpha of the black backdrop once the fade-in completes.
 */
private const val DIM = 0.28f

// Constants at file scope, not built per frame.
private val HeadText = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp)
/**
 * tnum asks for tabular figures, so the clock keeps its width as digits change.
 */
private val TimeText = HeadText.copy(fontFeatureSettings = "tnum")
private val ChipText = TextStyle(fontSize = 11.5.sp, lineHeight = 15.sp)
private val SaidText = TextStyle(fontSize = 17.5.sp, lineHeight = 26.sp)
private val FootText = TextStyle(
    fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 16.sp,
)
/**
 * The soft dark shadow keeps the white target labels readable on the dimmed backdrop.
 */
private val TargetText = TextStyle(
    fontSize = 12.5.sp,
    fontWeight = FontWeight.Medium,
    shadow = Shadow(Color.Black.copy(alpha = 0.40f), Offset(0f, 1f), 3f),
    lineHeight = 16.sp,
)
