/*
 * Shows a picture-in-picture view of an agent's screen over the app, built from three layers. The
 * layers are a closed pill, a full-area tap catcher behind the expanded window, and the floating
 * window itself. AgentPip chooses which layers show from the visible, closed, expanded and mode
 * fields of PipUi. PipWindow sizes the window from the latest frame's aspect, or the main
 * display's aspect when there is no frame. It places the window at a saved corner or at a free
 * offset while dragging or settling, and it hands releases to PipPhysics for corner snapping and
 * spring motion. The gesture coroutines outlive recompositions, so they read bounds, flags and
 * callbacks through rememberUpdatedState.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Height-over-width fallback, used only when the display reports no usable size.
 */
private const val DEFAULT_ASPECT = 2.2f
private val CollapsedWidth = 96.dp
private val ExpandedWidth = 220.dp
/**
 * Fast-out easing for the size tween; under Reduce Motion, size changes snap instead.
 */
private val Ease = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

/**
 * Aspect (height / width) of the main display, used until the first frame
 * gives the real one.
 */
private fun mainScreenAspect(context: Context): Float {
    // Metrics stay zeroed when DisplayManager or the default display is unavailable, and the zero
    // check below then picks DEFAULT_ASPECT.
    val metrics = DisplayMetrics()
    val display =
        context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
    if (display != null) {
        // getRealMetrics reports the full physical display size, without subtracting system
        // decorations.
        @Suppress("DEPRECATION")
        display.getRealMetrics(metrics)
    }
    // Example: 1080 x 2400 gives 2400 / 1080 ≈ 2.22.
    return if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
        metrics.heightPixels.toFloat() / metrics.widthPixels
    } else {
        DEFAULT_ASPECT
    }
}

@Composable
fun AgentPip(
    pip: PipUi,
    frame: Bitmap?,
    webContent: Boolean,
    reduceMotion: Boolean,
    topInset: Float,
    bottomInset: Float,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onAttention: () -> Unit,
    onClose: () -> Unit = {},
    onReopen: () -> Unit = {},
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // One fade spec is shared by every enter and by the first two exits.
        val fade = if (reduceMotion) tween<Float>(150) else tween<Float>(300)
        // Shown only when closed and not Done, so a finished run leaves nothing on screen once
        // closed.
        AnimatedVisibility(
            // The closed pill; hidden once the run is done.
            visible = pip.visible && pip.closed && pip.mode != PipMode.Done,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter = fadeIn(fade),
            exit = fadeOut(fade),
        ) {
            // The bottom inset is converted from pixels to dp so the pill clears bottom system UI
            // at the bottom-end corner.
            ClosedPip(
                needsYou = pip.mode == PipMode.NeedsYou,
                reduceMotion = reduceMotion,
                onReopen = onReopen,
                onAttention = onAttention,
                modifier = Modifier.padding(bottom = with(LocalDensity.current) { bottomInset.toDp() }),
            )
        }
        // Tapping outside the expanded window collapses it.
        AnimatedVisibility(
            visible = pip.visible && !pip.closed && pip.expanded,
            enter = fadeIn(fade),
            exit = fadeOut(fade),
        ) {
            // An invisible layer with no ripple that covers the whole area. It is declared before
            // PipWindow, so it sits underneath, and only touches that miss the window reach it.
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onCollapse,
                    ),
            )
        }
        // The window stays composed while the closed pill fades in, and it uses a longer 500 ms
        // fade-out outside Reduce Motion.
        AnimatedVisibility(
            visible = pip.visible && !pip.closed,
            enter = fadeIn(fade),
            // Slower fade-out than fade-in.
            exit = fadeOut(
                animationSpec = tween(if (reduceMotion) 150 else 500),
            ),
        ) {
            PipWindow(
                pip = pip,
                frame = frame,
                webContent = webContent,
                reduceMotion = reduceMotion,
                areaWidth = constraints.maxWidth.toFloat(),
                areaHeight = constraints.maxHeight.toFloat(),
                topInset = topInset,
                bottomInset = bottomInset,
                onExpand = onExpand,
                onCollapse = onCollapse,
                onAttention = onAttention,
                onClose = onClose,
            )
        }
    }
}

/**
 * The pill shown while the PiP is closed: a tap reopens it, or attends to an
 * agent that needs the user, in which case the pill breathes.
 */
@Composable
internal fun ClosedPip(
    needsYou: Boolean,
    reduceMotion: Boolean,
    modifier: Modifier,
    onReopen: () -> Unit,
    onAttention: () -> Unit,
) {
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(50)
    // Warn-alpha breathing while an agent waits; static under Reduce Motion.
    val alpha = if (needsYou && !reduceMotion) {
        // Alpha swings from 1 to 0.45 in 1 s, then reverses, so a full breath takes 2 s.
        val a = rememberInfiniteTransition(label = "closedBreathe").animateFloat(
            initialValue = 1f, targetValue = 0.45f,
            animationSpec = infiniteRepeatable(tween(1_000), RepeatMode.Reverse),
            label = "closedBreathe",
        )
        a.value
    } else {
        1f
    }
    // One string serves as both the click label and the visible text, so screen readers and
    // sighted users get the same wording.
    val a11yLabel = stringResource(if (needsYou) R.string.pip_closed_needs_you else R.string.pip_reopen)
    Row(
        modifier = modifier
            .floatShadow(c, shape)
            .background(c.glass, shape)
            .border(
                width = if (needsYou) 2.dp else 0.5f.dp,
                color = if (needsYou) c.warnSolid.copy(alpha = alpha) else c.glassEdge,
                shape = shape,
            )
            .clip(shape)
            .clickable(
                onClickLabel = a11yLabel,
                role = Role.Button,
                onClick = { if (needsYou) onAttention() else onReopen() },
            )
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("pip-closed"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (needsYou) {
            Box(
                Modifier
                    .size(7.dp)
                    .alpha(alpha)
                    .background(c.warnSolid, CircleShape),
            )
        } else {
            Icon(MikaIcons.screens, contentDescription = null, modifier = Modifier.size(14.dp), tint = c.ink2)
        }
        Text(a11yLabel, style = MikaType.hint, color = if (needsYou) c.warn else c.ink2)
    }
}

/**
 * The floating PiP window: dragged freely, sprung to a corner on release with
 * the fling velocity, and tapped to expand or to attend to a waiting agent.
 */
@Composable
internal fun PipWindow(
    pip: PipUi,
    frame: Bitmap?,
    webContent: Boolean,
    reduceMotion: Boolean,
    areaWidth: Float,
    areaHeight: Float,
    topInset: Float,
    bottomInset: Float,
    onExpand: () -> Unit,
    onCollapse: () -> Unit,
    onAttention: () -> Unit,
    onClose: () -> Unit,
) {
    val density = LocalDensity.current
    // The frame's own aspect when there is one, else the main screen's.
    val context = LocalContext.current
    // Read once, with no keys, while PipWindow stays in the composition. Later aspect changes come
    // only from frames.
    val screenAspect = remember { mainScreenAspect(context) }
    val landscapeFrame = frame != null && frame.width > frame.height
    // Example: a 1920 x 1080 frame gives aspect 0.5625 and counts as landscape.
    val aspect = frame?.let { it.height.toFloat() / it.width } ?: screenAspect
    // Leave a 24 dp margin in total on each axis.
    val widthLimitPx = (areaWidth - with(density) { 24.dp.toPx() }).coerceAtLeast(1f)
    val heightLimitPx = (areaHeight - topInset - bottomInset - with(density) { 24.dp.toPx() }).coerceAtLeast(1f)
    val widthLimit = with(density) { widthLimitPx.toDp() }
    val heightLimit = with(density) { heightLimitPx.toDp() }
    // Landscape frames use 220 or 320 dp. Otherwise the width is 96 dp collapsed and 220 dp
    // expanded.
    val baseWidth = when {
        // Landscape frames get a wider base.
        landscapeFrame -> (if (pip.expanded) 320 else 220).dp
        pip.expanded -> ExpandedWidth
        else -> CollapsedWidth
    }
    // Padding around the media; the content is fit to both axes.
    val chrome = if (pip.expanded) 8.dp else 6.dp
    val sizeSpec: DurationBasedAnimationSpec<Dp> =
        if (reduceMotion) snap() else tween(durationMillis = 350, easing = Ease)
    // The content width is the smallest of the base width, the width limit, and the height limit
    // divided by aspect. Chrome is then added back to both axes. Example: collapsed, no frame,
    // aspect 2.2, 300 dp height limit: min(90, …, 294 / 2.2 ≈ 133.6) = 90, so the window is 96 x
    // 204 dp.
    val (width, height) = run {
        val cw = minOf(
            baseWidth - chrome,
            (widthLimit - chrome).coerceAtLeast(1.dp),
            (heightLimit - chrome).coerceAtLeast(1.dp) / aspect,
        )
        Pair(cw + chrome, (cw * aspect) + chrome)
    }
    // Both axes animate separately but share one spec, so the window stays proportional on tween
    // or snap.
    val animW = animateDpAsState(width, sizeSpec, label = "pipW").value
    val animH = animateDpAsState(height, sizeSpec, label = "pipH").value

    // Pixel inputs for the Bounds the snap/spring read (must match the drawn
    // size, so it reads the animated values).
    val wPx = with(density) { animW.toPx() }
    val hPx = with(density) { animH.toPx() }
    val edgePx = with(density) { 12.dp.toPx() }
    // Built from the animated size, so corner positions track the drawn window during a resize and
    // not the final target.
    val bounds = PipPhysics.Bounds(areaWidth, areaHeight, wPx, hPx, edgePx, topInset, bottomInset)
    // Drag/settle callbacks outlive the recompositions that update `bounds`, so
    // mirror them into a State they read live instead of a stale capture.
    val boundsState = rememberUpdatedState(bounds)
    val reduceMotionState = rememberUpdatedState(reduceMotion)
    val expandedState = rememberUpdatedState(pip.expanded)
    val onExpandState = rememberUpdatedState(onExpand)
    val needsYou = pip.mode == PipMode.NeedsYou
    // pointerInput(Unit) never re-keys, so the tap reads these live-updated state
    // objects, not captured values.
    val needsYouState = rememberUpdatedState(needsYou)
    val onAttentionState = rememberUpdatedState(onAttention)

    // Resting corner; `free` holds the position while dragging or settling.
    var corner by rememberSaveable { mutableStateOf(PipPhysics.Corner.BottomEnd) }
    var free by remember { mutableStateOf<Offset?>(null) }
    val scope = rememberCoroutineScope()
    // Handle to the running settle coroutine, so a new spring or a fresh grab can cancel it.
    var settle by remember { mutableStateOf<Job?>(null) }

    // Spring the window to a corner, carrying the drag's release velocity.
    fun springTo(c: PipPhysics.Corner, start: Offset, vx: Float, vy: Float) {
        // Cancelling first means only one settle writes `free` at a time.
        settle?.cancel()
        corner = c
        // Under Reduce Motion there is no animation: clearing `free` makes the window jump
        // straight to the new corner.
        if (reduceMotionState.value) {
            free = null
            return
        }
        settle = scope.launch {
            val spring = PipPhysics.Spring()
            var mx = PipPhysics.Motion(start.x, vx)
            var my = PipPhysics.Motion(start.y, vy)
            // The first frame only sets a baseline, so each step's dt is a real frame interval.
            var last = withFrameNanos { it }
            while (true) {
                val now = withFrameNanos { it }
                // Nanoseconds to seconds. Example: 16,666,667 ns → 0.0167 s.
                val dt = (now - last) / 1_000_000_000f
                last = now
                // Bounds are re-read every frame, so the target follows a size animation running
                // at the same time.
                val b = boundsState.value
                val (tx, ty) = b.position(c)
                mx = spring.step(mx, tx, dt)
                my = spring.step(my, ty, dt)
                free = Offset(mx.position, my.position)
                // The loop exits only when both axes satisfy spring.settled. A cancel surfaces at
                // withFrameNanos and skips the reset below.
                if (spring.settled(mx, tx) && spring.settled(my, ty)) break
            }
            // Handing position back to the corner ends the settle. A cancelled settle leaves
            // `free` at its last point, and the next grab starts from there.
            free = null
        }
    }

    // Snap a released window to the corner its position and velocity point at.
    fun release(vx: Float, vy: Float) {
        // A gesture that never passed touch slop leaves `free` null, so a plain tap causes no
        // snap.
        val at = free ?: return
        val b = boundsState.value
        springTo(PipPhysics.snapCorner(at.x, at.y, vx, vy, b), at, vx, vy)
    }

    // When the run is done, a bottom-docked window springs to the top corner on
    // the same side.
    LaunchedEffect(pip.mode) {
        // Keyed on mode, so this reruns on each mode change and acts only on the change to Done.
        if (pip.mode != PipMode.Done) return@LaunchedEffect
        // Top-docked windows return without moving; only the two bottom corners have a target.
        val to = when (corner) {
            PipPhysics.Corner.BottomStart -> PipPhysics.Corner.TopStart
            PipPhysics.Corner.BottomEnd -> PipPhysics.Corner.TopEnd
            else -> return@LaunchedEffect
        }
        // Starts from the in-flight position when mid-drag or mid-settle, else from the current
        // corner, with zero velocity.
        val start = free ?: boundsState.value.position(corner).let { Offset(it.first, it.second) }
        springTo(to, start, 0f, 0f)
    }

    // Where it sits: free mid-drag, else its corner.
    val pos = free ?: bounds.position(corner).let { Offset(it.first, it.second) }
    val shape = RoundedCornerShape(if (pip.expanded) 26.dp else 16.dp)
    val inner = RoundedCornerShape(if (pip.expanded) 22.dp else 13.dp)

    // NeedsYou breathes; under Reduce Motion the alpha holds at 1.
    val breathe = if (needsYou && !reduceMotion) {
        val t = rememberInfiniteTransition(label = "breathe").animateFloat(
            initialValue = 1f, targetValue = 0.55f,
            animationSpec = infiniteRepeatable(tween(1_000), RepeatMode.Reverse),
            label = "breathe",
        )
        t.value
    } else {
        1f
    }

    Box(Modifier.offset { IntOffset(pos.x.roundToInt(), pos.y.roundToInt()) }) {
        // Blurred, breathing glow behind the window while an agent needs the user.
        if (needsYou) {
            // The glow is 5 dp larger on every side, offset to stay centred, and blurred behind
            // the window.
            Box(
                Modifier
                    .offset((-5).dp, (-5).dp)
                    .size(animW + 10.dp, animH + 10.dp)
                    .alpha(breathe)
                    .blur(10.dp)
                    .background(MikaTheme.colors.warnSolid.copy(alpha = 0.55f), shape),
            )
        }
        Box(
            modifier = Modifier
                .testTag("pip-window")
                .size(animW, animH)
                // Done is drawn quieter.
                .alpha(if (pip.mode == PipMode.Done) 0.85f else 1f)
                .floatShadow(MikaTheme.colors, shape)
                .background(MikaTheme.colors.glass, shape)
                .border(0.5f.dp, MikaTheme.colors.glassEdge, shape)
                // Drag moves the window freely; release springs it to a corner with
                // the fling velocity.
                .pointerInput(Unit) {
                    // One tracker per pointerInput lifetime; it is reset at the start of each
                    // gesture.
                    val tracker = VelocityTracker()
                    awaitEachGesture {
                        // requireUnconsumed = false lets a press start a drag even if another
                        // handler already consumed the down.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Grabbing the window stops a settle in flight.
                        settle?.cancel()
                        // The drag moves the window's top-left by finger deltas; it does not jump
                        // to the touch point.
                        var at = free ?: boundsState.value.position(corner).let { Offset(it.first, it.second) }
                        tracker.resetTracking()
                        tracker.addPosition(down.uptimeMillis, at)
                        var moved = Offset.Zero
                        var dragging = false
                        while (true) {
                            // The gesture ends when the original pointer disappears or lifts.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            val delta = change.positionChange()
                            moved += delta
                            // Until travel exceeds touch slop, nothing moves or is consumed, which
                            // leaves the event free for the tap detector.
                            if (!dragging && moved.getDistance() > viewConfiguration.touchSlop) dragging = true
                            if (dragging) {
                                at += delta
                                free = at
                                tracker.addPosition(change.uptimeMillis, at)
                                // Consuming drag moves makes detectTapGestures cancel its tap, so
                                // a drag never also expands or attends.
                                change.consume()
                            }
                        }
                        // Velocity is in pixels per second, from window positions and not raw
                        // finger positions.
                        val velocity = tracker.calculateVelocity()
                        release(velocity.x, velocity.y)
                    }
                }
                // A tap attends to a waiting agent, else expands. Live-updated reads
                // so the gesture sees the current state.
                .pointerInput(Unit) {
                    // NeedsYou routes to onAttention. Otherwise a collapsed window expands, and a
                    // tap on an expanded window does nothing.
                    detectTapGestures(onTap = {
                        if (needsYouState.value) onAttentionState.value() else if (!expandedState.value) onExpandState.value()
                    })
                }
                .padding(if (pip.expanded) 4.dp else 3.dp),
        ) {
            // Media surface; blank until the first frame arrives.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(inner)
                    .background(MikaTheme.colors.surface),
            ) {
                // The bitmap is converted only when a new frame instance arrives, and
                // ContentScale.Fit letterboxes any mismatch.
                if (frame != null) {
                    Image(
                        bitmap = remember(frame) { frame.asImageBitmap() },
                        contentDescription = stringResource(R.string.pip_screen),
                        modifier = Modifier.testTag("pip-frame").fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // Expanded chrome: close + collapse corner buttons.
            if (pip.expanded) {
                // Close button at the top-start corner; it calls onClose, which lets AgentPip show
                // the closed pill.
                Box(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .size(26.dp)
                        .floatShadow(MikaTheme.colors, CircleShape)
                        .background(MikaTheme.colors.glass, CircleShape)
                        .clip(CircleShape)
                        .clickable(onClickLabel = stringResource(R.string.pip_close), onClick = onClose)
                        .testTag("pip-close"),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(MikaIcons.eyeOff, stringResource(R.string.pip_close), Modifier.size(13.dp), MikaTheme.colors.ink)
                }
                // Collapse button at the top-end corner; it calls the same onCollapse as tapping
                // outside.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(26.dp)
                        .floatShadow(MikaTheme.colors, CircleShape)
                        .background(MikaTheme.colors.glass, CircleShape)
                        .clip(CircleShape)
                        .clickable(onClickLabel = stringResource(R.string.collapse), onClick = onCollapse),
                    contentAlignment = Alignment.Center,
                ) {
                    // Collapse affordance for the expanded surface.
                    Icon(MikaIcons.close, stringResource(R.string.collapse), Modifier.size(12.dp), MikaTheme.colors.ink)
                }
            }
        }
        // The ring is drawn on top, after the media, so it is never covered.
        val ring: Pair<Color, Dp>? = when (pip.mode) {
            // Running gets a steady ok-colour ring, NeedsYou a breathing warn ring, and Done no
            // ring at all.
            PipMode.Running -> Pair(MikaTheme.colors.ok, 2.dp)
            PipMode.NeedsYou -> Pair(MikaTheme.colors.warnSolid.copy(alpha = breathe), 2.dp)
            PipMode.Done -> null
        }
        // Sized to the animated window and drawn last in this Box, so it tracks size changes and
        // sits above the media.
        if (ring != null) Box(Modifier.size(animW, animH).border(ring.second, ring.first, shape))
    }
}
