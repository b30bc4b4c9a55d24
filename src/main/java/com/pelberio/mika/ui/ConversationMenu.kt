/*
 * Shows a long-press overlay that lifts one conversation row above a dimmed screen and opens an
 * action card beside it. ConversationMenu builds the three entries and passes them, with the
 * lifted row, to LongPressMenu. LongPressMenu measures both children in one custom Layout. It
 * converts the window-space bounds into its own coordinates and asks placeMenu for the vertical
 * positions of the row and the card. The progress lambda is read only inside draw and layer
 * blocks, so the scrim, the row's swell and the card's entrance follow it. A tap, the back gesture
 * and the accessibility dismiss action all go to onDismiss.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.popup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.components.glassBlurSupported
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Places the lifted row and its menu between [top] and [bottom]: the menu goes below the row when
 * it fits, otherwise above it, and failing both the row is moved up so the menu fits below.
 */
fun placeMenu(
    rowTop: Float,
    rowHeight: Float,
    menuHeight: Float,
    gap: Float,
    top: Float,
    bottom: Float,
): MenuPlacement {
    // The row is clamped into [top, bottom - rowHeight]; the max keeps that range from inverting
    // when rowHeight exceeds the space, which would make coerceIn throw. With top 0, bottom 800,
    // rowHeight 60 and rowTop 780, row becomes 740.
    val row = rowTop.coerceIn(top, max(top, bottom - rowHeight))
    // Below case: with row 100, rowHeight 60, gap 8, menu 150 and bottom 800, 100+60+8+150 = 318 ≤
    // 800, so the menu's top is 168.
    if (row + rowHeight + gap + menuHeight <= bottom) {
        return MenuPlacement(row, row + rowHeight + gap, false)
    }
    // Above case, flagged so the card scales from its bottom edge: with row 700, 700+60+8+150 =
    // 918 > 800, but 700-8-150 = 542 ≥ top, so the menu's top is 542.
    if (row - gap - menuHeight >= top) {
        return MenuPlacement(row, row - gap - menuHeight, true)
    }
    // Neither fits, so row, gap and menu are stacked to end at bottom, never starting above top.
    // With top 0, bottom 300, rowHeight 60, menu 250 and gap 8, moved = max(0, -18) = 0 and the
    // menu starts at 68, so it still runs 18 past bottom.
    val moved = max(top, bottom - menuHeight - gap - rowHeight)
    return MenuPlacement(moved, moved + rowHeight + gap, false)
}

/**
 * Long-press actions for one saved conversation: the pressed row is lifted into a raised card,
 * with pin, rename and delete actions anchored next to it.
 */
@Composable
fun ConversationMenu(
    item: DrawerConversation,
    bounds: Rect,
    progress: () -> Float,
    onPin: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = MikaTheme.colors
    val pane = stringResource(R.string.drawer_actions)
    // The pin label depends on item.pinned. Only delete sets a color; the others fall back to
    // c.ink inside LongPressMenu.
    val entries = listOf(
        MenuEntry(
            text = stringResource(if (item.pinned) R.string.unpin else R.string.pin),
            icon = MikaIcons.pin,
            tag = "drawer-menu-pin",
            onClick = onPin,
        ),
        MenuEntry(
            text = stringResource(R.string.drawer_rename),
            icon = MikaIcons.edit,
            tag = "drawer-menu-rename",
            onClick = onRename,
        ),
        MenuEntry(
            text = stringResource(R.string.confirm_delete),
            icon = MikaIcons.trash,
            tag = "drawer-menu-delete",
            color = c.bad,
            onClick = onDelete,
        ),
    )
    // alignEnd keeps its default here, so the card lines up with the row's left edge.
    LongPressMenu(
        bounds = bounds,
        progress = progress,
        pane = pane,
        tag = "drawer-menu",
        entries = entries,
        onDismiss = onDismiss,
    ) { LiftedRow(item) }
}

/**
 * Full-screen overlay showing [lifted] at [bounds] with the [entries] card below or above it.
 * [progress] in [0,1] drives the scrim, the row's swell and the card's fade and scale; it is read
 * only in draw and layer lambdas, so the animation runs without recomposing. A tap anywhere, back,
 * or the accessibility dismiss action calls [onDismiss].
 */
@Composable
fun LongPressMenu(
    bounds: Rect,
    progress: () -> Float,
    pane: String,
    tag: String,
    entries: List<MenuEntry>,
    onDismiss: () -> Unit,
    alignEnd: Boolean = false,
    lifted: @Composable () -> Unit,
) {
    val c = MikaTheme.colors
    val insets = WindowInsets.safeDrawing
    val view = LocalView.current
    val close = stringResource(R.string.collapse)
    // This is the peak scrim color. drawBehind multiplies its alpha by progress, so at progress
    // 0.5 an alpha of 0.32 draws as 0.16.
    val dim = c.floatShadow.copy(alpha = if (glassBlurSupported) 0.16f else 0.32f)
    // Registered only while the overlay is composed, so back closes the menu instead of reaching
    // the screen beneath.
    BackHandler(onBack = onDismiss)
    Layout(
        content = {
            lifted()
            MenuCard {
                // Dividers go only between entries, so three entries get two dividers.
                entries.forEachIndexed { i, e ->
                    if (i > 0) MenuDivider(c.hair)
                    MenuItem(e.text, e.icon, e.tag, e.color ?: c.ink, e.onClick)
                }
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { drawRect(dim.copy(alpha = dim.alpha * progress())) }
            .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) }
            .semantics {
                paneTitle = pane
                isTraversalGroup = true
                // Returning true reports the dismiss action as handled. No code here calls
                // onDismiss after an entry's onClick.
                dismiss(close) {
                    onDismiss()
                    true
                }
            }
            .testTag(tag),
        measurePolicy = remember(insets, bounds, view, alignEnd, progress) {
            MeasurePolicy { measurables, constraints ->
                val w = constraints.maxWidth
                val h = constraints.maxHeight
                // The row's width is pinned to the pressed row's width, clamped to the layout. Its
                // height is capped at half the screen, so a row cannot push the card off-screen on
                // its own.
                val rowW = bounds.width.roundToInt().coerceIn(0, w)
                val row = measurables[0].measure(
                    Constraints(minWidth = rowW, maxWidth = rowW, maxHeight = (h / 2).coerceAtLeast(0)),
                )
                // The card is 220dp wide, or the full layout width on narrower screens.
                val menuW = min(MenuWidth.roundToPx(), w).coerceAtLeast(0)
                val menu = measurables[1].measure(
                    Constraints(minWidth = menuW, maxWidth = menuW, maxHeight = h),
                )
                // measurables[0] is lifted and measurables[1] is MenuCard, in content order, so
                // adding a child before them would break this indexing.
                layout(w, h) {
                    // Bounds are in window coordinates; shift them into this layout's space.
                    val origin = coordinates?.positionInWindow() ?: Offset.Zero
                    // The safe area is taken in this layout's space. For example, a top inset of
                    // 80 with origin.y 0 gives top 80. bottom uses the root view height, so a
                    // layout shorter than the window is capped at h.
                    val top = max(0f, insets.getTop(this@MeasurePolicy) - origin.y)
                    val bottom = min(
                        h.toFloat(),
                        view.rootView.height - insets.getBottom(this@MeasurePolicy) - origin.y,
                    )
                    val at = placeMenu(
                        bounds.top - origin.y,
                        row.height.toFloat(),
                        menu.height.toFloat(),
                        MenuGap.toPx(),
                        top,
                        bottom,
                    )
                    val x = (bounds.left - origin.x).roundToInt()
                    // With alignEnd, the card's right edge meets the row's right edge: x 20, rowW
                    // 300 and menuW 220 give 100, or 20 without alignEnd. It is then clamped so
                    // the card stays inside the layout width.
                    val menuX = (if (alignEnd) x + rowW - menuW else x).coerceIn(0, max(0, w - menuW))
                    // The row grows from 1.0 to 1.03 as progress goes from 0 to 1, scaled evenly
                    // on both axes.
                    row.placeWithLayer(x, at.rowTop.roundToInt()) {
                        scaleX = progress() * LiftScale + 1f
                        scaleY = scaleX
                    }
                    // The card fades in with progress and scales from 0.92 to 1.0. It scales from
                    // the corner nearest the row: its top when below and its bottom when above, on
                    // the left or right side following alignEnd.
                    menu.placeWithLayer(menuX, at.menuTop.roundToInt()) {
                        val p = progress()
                        alpha = p
                        scaleX = 0.08f * p + 0.92f
                        scaleY = scaleX
                        transformOrigin = TransformOrigin(if (alignEnd) 1f else 0f, if (at.above) 1f else 0f)
                    }
                }
            }
        },
    )
}

/** The pressed conversation row, redrawn as a raised card above the scrim. */
@Composable
private fun LiftedRow(item: DrawerConversation) {
    val c = MikaTheme.colors
    Box(
        modifier = Modifier
            .floatShadow(c, navShape)
            .background(c.surface, navShape)
            .clip(navShape)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The row content is redrawn inside navShape with its own padding, rather than by reusing
        // the pressed row's node.
        ConversationRowContent(item)
    }
}

/**
 * floatShadow comes before clip, so the clip does not apply to it. Background and border come
 * after, so they follow the card shape. The popup semantics mark the card as a popup for
 * accessibility.
 */
@Composable
private fun MenuCard(content: @Composable () -> Unit) {
    val c = MikaTheme.colors
    Column(
        modifier = Modifier
            .floatShadow(c, MikaShapes.card)
            .clip(MikaShapes.card)
            .background(c.surface)
            .border(0.5.dp, c.edge, MikaShapes.card)
            .semantics { popup() },
    ) { content() }
}

/**
 * Each row is at least 48dp tall. The label takes the remaining width and ellipsizes on one line.
 * The icon has no content description because the text already names the action, and both are
 * tinted with color.
 */
@Composable
private fun MenuItem(text: String, icon: ImageVector, tag: String, color: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 16.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = color,
            style = MikaType.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 12.dp)
                .size(MikaSize.icon),
            tint = color,
        )
    }
}

@Composable
private fun MenuDivider(color: Color) {
    // A full-width hairline 0.5dp tall.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(color))
}

val MenuBlur = 14.dp
/**
 * This is an upper bound; the measure policy shrinks it to the layout width when needed.
 */
private val MenuWidth = 220.dp
/**
 * The same gap is used whether the card sits below or above the row.
 */
private val MenuGap = 8.dp

/** How much the held row swells as it lifts. */
private const val LiftScale = 0.03f
