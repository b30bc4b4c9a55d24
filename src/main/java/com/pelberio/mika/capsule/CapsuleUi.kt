package com.pelberio.mika.capsule

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.Spinner
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/** The margin each overlay window keeps around its content, so the shadow is not clipped. */
val capsuleShadowRoom: Dp = 10.dp

/** The step line's text style in the card's step lists. */
internal val Step = TextStyle(fontSize = 12.5.sp, lineHeight = 17.sp)

/** The capsule's frosted surface: the palette's glass fill with its edge, and a soft shadow unless [shadow] is off. */
internal fun Modifier.glass(c: MikaColors, shape: Shape, shadow: Boolean = true): Modifier =
    (if (shadow) this.then(Modifier.graphicsLayer { shadowElevation = 12f; this.shape = shape; clip = false; ambientShadowColor = c.floatShadow; spotShadowColor = c.floatShadow }) else this)
        .background(c.glass, shape)
        .border(1.dp, c.glassEdge, shape)
        .clip(shape)

/** The capsule's fixed face words. */
object CapsuleCopy {
    val TALK: String get() = tr(R.string.capsule_face_talk)
    val EXPAND: String get() = tr(R.string.capsule_face_expand)
}

/** The card's fixed words. */
object CardCopy {
    fun hiddenHint(): String = tr(R.string.capsule_hidden_hint)
}

/**
 * Scales and fades [content] in from the point [origin] gives for its size while [visible], and out
 * again; [onShown] runs once it is fully in, [onHidden] once it is fully out.
 */
@Composable
fun OverlayMotion(
    visible: Boolean,
    origin: (Size) -> TransformOrigin,
    onHidden: () -> Unit,
    onShown: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val reduce = MikaTheme.reduceMotion
    val state = remember { MutableTransitionState(false) }
    state.targetState = visible
    val t = rememberTransition(state, label = "overlay")
    val scale by t.animateFloat({ if (reduce) snap() else tween(180) }, label = "scale") { if (it) 1f else 0.86f }
    val fade by t.animateFloat({ if (reduce) snap() else tween(160) }, label = "alpha") { if (it) 1f else 0f }
    LaunchedEffect(state.isIdle, state.currentState) {
        if (!state.isIdle) return@LaunchedEffect
        if (state.currentState) onShown() else if (!visible) onHidden()
    }
    var size by remember { mutableStateOf(Size.Zero) }
    Box(
        Modifier
            .onSizeChanged { size = it.toSize() }
            .graphicsLayer {
                scaleX = scale; scaleY = scale; alpha = fade
                transformOrigin = origin(size)
            },
    ) { content() }
}

/**
 * The capsule itself: a docked pill (or wider with its text), or the hand-back bar while the user
 * has the screen. [open] is a tap; [stop] and [handBack] act on the run it speaks for; [drag]
 * expands; [press] takes the screen; [drive] starts or sends talk, labelled [control].
 * [clock] changes whenever a capture happened, which flashes the capsule.
 */
@Composable
fun CapsuleContent(
    shown: CapsuleView.Shown,
    open: () -> Unit,
    stop: () -> Unit,
    handBack: () -> Unit,
    side: DockSide = DockSide.Right,
    face: String = "",
    drag: (() -> Unit)? = null,
    alpha: Float = 1f,
    press: () -> Unit = {},
    clock: Int = 0,
    hearing: Boolean = false,
    drive: (() -> Unit)? = null,
    control: String = "",
) {
    val c = MikaTheme.colors
    val flash = remember { Animatable(0f) }
    LaunchedEffect(clock) {
        if (clock == 0) return@LaunchedEffect
        flash.snapTo(1f)
        flash.animateTo(0f, tween(400))
    }
    val shape = RoundedCornerShape(50)
    Box(Modifier.padding(capsuleShadowRoom).alpha(alpha).testTag("capsule")) {
        if (shown.kind == CapsuleKind.HandedOver) {
            Row(
                Modifier.widthIn(min = 220.dp).height(48.dp).glass(c, shape).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(MikaIcons.hand, null, Modifier.size(18.dp), tint = c.accent)
                Text(stringResource(R.string.capsule_handed_over), color = c.ink, maxLines = 1, style = Face)
                Spacer(Modifier.weight(1f, fill = false))
                Text(
                    stringResource(R.string.capsule_hand_back),
                    Modifier.clip(shape).background(c.accent).clickable(onClick = handBack)
                        .padding(horizontal = 12.dp, vertical = 6.dp).testTag("capsule-hand-back"),
                    color = c.onAccent, style = Face, maxLines = 1,
                )
                Icon(MikaIcons.close, stringResource(R.string.capsule_stop), Modifier.size(20.dp).clickable(onClick = stop), tint = c.ink2)
            }
            return@Box
        }
        Row(
            Modifier.height(48.dp).glass(c, shape)
                .background(c.accent.copy(alpha = 0.3f * flash.value), shape)
                .clickable(onClick = open)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val badge = when (shown.kind) {
                CapsuleKind.Working -> null
                CapsuleKind.Waiting -> MikaIcons.exclaim
                CapsuleKind.Done -> MikaIcons.check
                CapsuleKind.Failed -> MikaIcons.issue
                CapsuleKind.Kept -> MikaIcons.globe
                CapsuleKind.Idle, CapsuleKind.HandedOver -> null
            }
            when {
                shown.kind == CapsuleKind.Working -> Spinner(Modifier.size(18.dp), !MikaTheme.reduceMotion, trackColor = c.accentSoft, headColor = c.accent)
                badge != null -> Icon(badge, null, Modifier.size(18.dp), tint = if (shown.kind == CapsuleKind.Failed) c.bad else c.accent)
            }
            val words = when {
                hearing -> control
                shown.kind == CapsuleKind.Idle || shown.text.isEmpty() -> face
                shown.pill -> null
                else -> shown.text
            }
            if (words != null) {
                Column(Modifier.widthIn(max = 220.dp)) {
                    Text(words, color = c.ink, style = Face, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (!shown.pill && !hearing) shown.detail?.let {
                        Text(it, color = c.ink2, style = Small, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            if (shown.needCount > 1 || shown.count > 1) {
                Text("${if (shown.needCount > 0) shown.needCount else shown.count}", color = c.ink2, style = Small)
            }
            if (drag != null && !shown.pill) {
                Icon(if (side == DockSide.Right) MikaIcons.chevron else MikaIcons.back, null, Modifier.size(18.dp).clickable(onClick = drag), tint = c.ink2)
            }
            if (drive != null && shown.kind == CapsuleKind.Idle) {
                Text(control, Modifier.clickable(onClick = drive).testTag("capsule-talk"), color = c.accent, style = Small)
            }
        }
    }
}

/**
 * The expanded card for [view]: the screen [preview] (full size while [zoomed]), the chat thread
 * with its live runs and their controls, and the input row. Its content is at most [maxHeight] dp
 * tall (NaN: as tall as it needs); the handle's window bounds go to [onHandle] so the window can
 * drag by it.
 */
@Composable
fun CapsuleCard(
    view: CardView,
    preview: Bitmap?,
    zoomed: Boolean,
    actions: CardActions,
    clock: @Composable (Long?) -> String?,
    ui: CardInputUi,
    thread: ChatThread?,
    maxHeight: Float,
    onHandle: (android.graphics.Rect?) -> Unit,
) {
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(24.dp)
    DisposableEffect(actions) { onDispose { PersonaCardDisposable(actions).dispose() } }
    DisposableEffect(onHandle) { onDispose { onHandle(null) } }
    val limit = if (maxHeight.isNaN() || maxHeight <= 0f) Modifier else Modifier.heightIn(max = maxHeight.dp)
    Column(
        Modifier.padding(capsuleShadowRoom).widthIn(max = 520.dp).fillMaxWidth().then(limit)
            .glass(c, shape).padding(horizontal = 14.dp, vertical = 10.dp).testTag("capsule-card"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The handle row: the window drags the card by it.
        Row(
            Modifier.fillMaxWidth().onGloballyPositioned {
                val b = it.boundsInWindow()
                onHandle(android.graphics.Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()))
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val title = when (view) {
                is CardView.Kept -> tr(R.string.capsule_kept_page, view.page.host)
                is CardView.Chat -> thread?.title ?: view.runs.lastOrNull()?.goal
                    ?: tr(if (CapsuleCards.conversationOf(view) == null) R.string.capsule_talk_new else R.string.capsule_talk_continue)
            }
            Text(title, Modifier.weight(1f), color = c.ink, style = Head, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(MikaIcons.external, stringResource(R.string.capsule_open_mika),
                Modifier.size(20.dp).clickable { actions.openMika(CapsuleCards.conversationOf(view)); actions.collapse() }, tint = c.ink2)
            Icon(MikaIcons.eyeOff, stringResource(R.string.capsule_hide), Modifier.size(20.dp).clickable(onClick = actions::hideCapsule), tint = c.ink2)
            Icon(MikaIcons.close, stringResource(R.string.capsule_close), Modifier.size(20.dp).clickable(onClick = actions::collapse), tint = c.ink2)
        }
        if (preview != null) {
            Image(
                preview.asImageBitmap(), null,
                Modifier.fillMaxWidth().then(if (zoomed) Modifier else Modifier.heightIn(max = 160.dp))
                    .clip(RoundedCornerShape(12.dp)).clickable { actions.zoom(!zoomed) },
                contentScale = ContentScale.Fit,
            )
            if (zoomed) return@Column
        }
        when (view) {
            is CardView.Kept -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip(stringResource(R.string.capsule_close_page), c, actions::closeKeptPage)
            }
            is CardView.Chat -> {
                val t = thread
                LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (t?.earlier == true) item { Chip(stringResource(R.string.capsule_earlier), c, actions::loadEarlier) }
                    items(t?.items.orEmpty(), key = { it.key }) { ThreadRow(it, c) }
                    items(view.runs, key = { "run:" + it.key }) { LiveRun(it, actions, clock, c) }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (view.runs.isEmpty()) Chip(stringResource(R.string.capsule_fresh_chat), c, { actions.freshChat(!view.fresh) }, on = view.fresh)
                    if (view.runs.any { it.hasScreen }) Chip(stringResource(R.string.capsule_preview), c, { actions.virtualPreview(preview == null) }, on = preview != null)
                    if (ui.screen == null) Chip(stringResource(R.string.capsule_screen), c, actions::captureScreen)
                }
                ui.screen?.let { s ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        s.thumb?.let { Image(it, null, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp))) }
                        Chip(stringResource(R.string.capsule_drop_screen), c, actions::dropScreen)
                    }
                }
                val stopKey = view.runs.lastOrNull { it.state.active }?.key
                CapsuleCardInputRowContent(CapsuleCards.input(view), ui, actions, stopKey)()
            }
        }
    }
}

@Composable
private fun ThreadRow(item: ThreadItem, c: MikaColors) {
    when (item) {
        is ThreadItem.User -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
            Text(item.text, Modifier.background(c.bubble, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 6.dp), color = c.ink, style = Body)
            item.note?.let { Text(it, color = c.ink3, style = Small, maxLines = 1) }
        }
        is ThreadItem.Answer -> Text(
            item.text + if (item.cut) " …" else "",
            color = if (item.streaming) c.ink2 else c.ink, style = Body,
        )
        is ThreadItem.Note -> Text(item.text, color = if (item.kind == CapsuleKind.Failed) c.bad else c.ink2, style = Small)
    }
}

/** One live run with what it is doing and the controls its state offers. */
@Composable
private fun LiveRun(run: CapsuleRun, actions: CardActions, clock: @Composable (Long?) -> String?, c: MikaColors) {
    val s = run.state
    Column(Modifier.fillMaxWidth().background(c.fill, RoundedCornerShape(12.dp)).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (s.active && !run.needsUser) Spinner(Modifier.size(12.dp), !MikaTheme.reduceMotion, trackColor = c.accentSoft, headColor = c.accent)
            val line = when (s) {
                is TaskState.Running -> s.narration ?: s.note.ifBlank { tr(R.string.capsule_working) }
                is TaskState.WaitingInput -> s.prompt
                is TaskState.WaitingConfirmation -> listOfNotNull(s.request.action, s.request.app, s.request.target).joinToString(" · ")
                is TaskState.WaitingTakeover -> s.message ?: s.reason
                is TaskState.Succeeded -> s.answer
                is TaskState.Failed -> s.reason
                else -> run.goal
            }
            Text(line, Modifier.weight(1f), color = if (s is TaskState.Failed) c.bad else c.ink, style = Body, maxLines = 4, overflow = TextOverflow.Ellipsis)
            clock(run.exchange?.startedAt?.takeIf { it > 0L && s.active })?.let { Text(it, color = c.ink3, style = Small) }
        }
        if (run.ahead > 0) Text(tr(R.string.capsule_in_line, run.ahead), color = c.ink3, style = Small)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                run.stage == Takeover.Stage.HandedOver -> Chip(stringResource(R.string.capsule_hand_back), c, { actions.handBack(run.key) }, on = true)
                s is TaskState.WaitingTakeover -> Chip(stringResource(R.string.capsule_take_over), c, { actions.takeOver(run.key) }, on = true)
                s is TaskState.WaitingConfirmation -> {
                    val key = (run.exchange?.status as? ExchangeStatus.NeedsConfirmation)?.key ?: System.identityHashCode(s)
                    Chip(stringResource(R.string.capsule_approve), c, { actions.approve(run.key, key) }, on = true)
                    Chip(stringResource(R.string.capsule_decline), c, { actions.decline(run.key, key) })
                }
                s is TaskState.Held -> Chip(stringResource(R.string.capsule_resume), c, { actions.resume(run.key) }, on = true)
                s is TaskState.WaitingInput -> s.options.forEach { o -> Chip(o, c, { actions.answer(run.key, o) }) }
            }
            if (s.active) Chip(stringResource(R.string.capsule_stop), c, { actions.stop(run.key) })
        }
    }
}

/**
 * The card's input row for [input]: the draft, the send button, and a stop button when
 * [onStop] is given. Focusing the field opens the input so the keyboard can attach.
 */
@Composable
internal fun InputRow(input: CardInput, ui: CardInputUi, actions: CardActions, onStop: (() -> Unit)?) {
    val c = MikaTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f).background(c.fill, RoundedCornerShape(18.dp)).padding(horizontal = 12.dp, vertical = 9.dp)) {
            if (ui.text.isEmpty()) {
                Text(
                    input.prompt?.takeIf { input.kind == CardInputKind.Answer }
                        ?: tr(if (input.kind == CardInputKind.Answer) R.string.capsule_answer_hint else R.string.capsule_input_hint),
                    color = c.ink3, style = Body, maxLines = 1,
                )
            }
            BasicTextField(
                ui.text, actions::draft,
                Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) actions.openInput() }.testTag("capsule-input"),
                textStyle = Body.copy(color = c.ink), cursorBrush = SolidColor(c.accent), maxLines = 4,
            )
        }
        val canSend = ui.text.isNotBlank() || ui.screen != null
        Text(
            stringResource(R.string.capsule_send),
            Modifier.clip(RoundedCornerShape(50)).background(if (canSend) c.accent else c.fill)
                .clickable(enabled = canSend) {
                    val key = input.runKey
                    if (input.kind == CardInputKind.Answer && key != null) {
                        actions.answer(key, ui.text.trim()); actions.draft("")
                    } else {
                        actions.send()
                    }
                }.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (canSend) c.onAccent else c.ink3, style = Body,
        )
        if (onStop != null) Icon(MikaIcons.stop, stringResource(R.string.capsule_stop), Modifier.size(22.dp).clickable(onClick = onStop), tint = c.bad)
    }
}

@Composable
private fun Chip(label: String, c: MikaColors, onClick: () -> Unit, on: Boolean = false) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50)).background(if (on) c.accent else c.fill).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (on) c.onAccent else c.ink, style = Small, maxLines = 1,
    )
}

private val Face = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
private val Head = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
private val Body = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
private val Small = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
