/*
 * Provides the app's reusable Compose controls: a hand-drawn switch, status and capability pills,
 * buttons, a segmented tab row, selectable chips, a top bar with circular icon buttons, and
 * progress dots. Each composable reads MikaTheme.colors during composition and maps its tone, kind
 * or selection state to a background and foreground colour pair. It then builds a modifier chain
 * whose order decides what gets filled, what gets clipped, and how far the click area reaches.
 * TopBar builds on BarIconButton, which draws its icon through DirectionalIcon, and the shared
 * text styles and shapes are file-private values.
 */
package com.pelberio.mika.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaMotion
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * The switch has no child layouts and draws its track and thumb in drawBehind. A null
 * onCheckedChange leaves it display-only, with no toggle semantics and no enlarged touch area,
 * while enabled only changes opacity and the toggleable's enabled flag.
 */
@Composable
fun MikaSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = MikaTheme.colors
    val reduceMotion = MikaTheme.reduceMotion
    // posFraction animates between 0 (off) and 1 (on) and places the thumb along its travel, and
    // the track colour fades with the same MikaMotion spec.
    val posFraction by animateFloatAsState(if (checked) 1f else 0f, MikaMotion.switch(reduceMotion), label = "switch")
    val trackColor by animateColorAsState(
        if (checked) c.accent else c.greySoft,
        MikaMotion.switch(reduceMotion),
        label = "switch-track",
    )
    val thumb = c.thumb
    val shadowColor = c.floatShadow.copy(alpha = 0.12f)
    // minimumInteractiveComponentSize comes before size(44, 26), so the tappable box grows to
    // Material's minimum touch size while the drawn track stays 44×26 inside it. A null indication
    // means a toggle shows no ripple.
    val rawModifier =
        if (onCheckedChange != null) {
            Modifier.minimumInteractiveComponentSize().toggleable(
                value = checked,
                onValueChange = onCheckedChange,
                role = Role.Switch,
                enabled = enabled,
                interactionSource = null,
                indication = null,
            )
        } else {
            Modifier
        }
    Box(
        modifier = modifier
            .then(rawModifier)
            .size(44.dp, 26.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .drawBehind {
                // 圆角轨道 + 随进度滑动的拇指圆点（下方略偏移的阴影环）
                drawRoundRect(
                    color = trackColor,
                    cornerRadius = CornerRadius(size.height / 2),
                )
                val radius = 11.dp.toPx()
                val inset = 2.dp.toPx()
                // With width 44dp, inset 2dp and radius 11dp, travel is 44 − 2×13 = 18dp, so the
                // thumb centre moves from x = 13dp when off to 31dp when on, at y = 13dp. The 22dp
                // thumb leaves a 2dp margin on every side.
                val travel = size.width - 2 * (inset + radius)
                val center = Offset(inset + radius + travel * posFraction, size.height / 2)
                // The shadow circle is 0.6dp larger and 0.5dp lower than the thumb and is drawn
                // first, so only a thin rim shows below the thumb.
                drawCircle(shadowColor, radius + 0.6f.dp.toPx(), center.copy(y = center.y + 0.5f.dp.toPx()))
                drawCircle(thumb, radius, center)
            },
    )
}

/** 药丸形状态徽章，文字单行。 */
@Composable
fun StatusPill(text: String, tone: PillTone = PillTone.Neutral, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    // Each tone pairs a soft fill with a stronger text colour of the same hue, and Neutral uses
    // grey with secondary ink.
    val (bg, fg) =
        when (tone) {
            PillTone.Ok -> c.okSoft to c.ok
            PillTone.Warn -> c.warnSoft to c.warn
            PillTone.Accent -> c.accentSoft to c.accent
            PillTone.Neutral -> c.greySoft to c.ink2
        }
    // The background is applied before the padding, so the pill fill also covers the 9dp and 3dp
    // insets around the text.
    Text(
        text = text,
        style = PillText,
        color = fg,
        maxLines = 1,
        modifier = modifier
            .background(bg, MikaShapes.pill)
            .padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/**
 * 按钮。
 *
 * Primary：强调色填充；
 * Secondary：卡片面，强调色文字；
 * Tonal：浅灰填充；
 * Text：透明底，强调色文字。
 */
@Composable
fun MikaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    size: ButtonSize = ButtonSize.Large,
    enabled: Boolean = true,
) {
    val c = MikaTheme.colors
    // ButtonSize supplies the shape, height, horizontal padding and text style, so all of a
    // button's geometry follows the size argument.
    val shape = size.shape
    val (bg, fg) =
        when (kind) {
            ButtonKind.Primary -> c.accent to c.onAccent
            ButtonKind.Secondary -> c.surface to c.accent
            ButtonKind.Tonal -> c.fill to c.ink
            ButtonKind.Text -> Color.Transparent to c.accent
        }
    // Secondary gets cardSurface in place of a flat fill. The clip comes before clickable so the
    // ripple stays inside the shape, and height and padding come after it, so the whole padded
    // area responds to taps. A disabled button is dimmed to 0.45 and does not take clicks.
    Box(
        modifier = modifier
            .then(if (kind == ButtonKind.Secondary) Modifier.cardSurface(c, shape) else Modifier.background(bg, shape))
            .clip(shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .height(size.height)
            .padding(horizontal = size.padding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = size.text,
            color = fg,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * 分段控件：填充色底 + 卡片面选中段，外圆角 10、内圆角 8。
 */
@Composable
fun SegmentedControl(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tags: List<String>? = null,
) {
    // Each option gets an equal share of the width through weight(1f). If selected matches no
    // index, no segment is highlighted. When tags is given, it needs at least as many entries as
    // options, because tags[index] is read for every option.
    val c = MikaTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(c.fill, SegmentOuter)
            .padding(2.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Tapping the segment that is already selected still calls onSelect with its index.
        options.forEachIndexed { index, label ->
            val isSelected = index == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
                    .then(
                        if (isSelected) {
                            // The shadow is placed before the surface fill so it renders beneath
                            // the raised card, and only the selected segment gets either of them.
                            Modifier
                                .shadow(1.dp, SegmentInner, ambientColor = c.cardShadow, spotColor = c.cardShadow)
                                .background(c.surface, SegmentInner)
                        } else {
                            Modifier
                        },
                    )
                    .clip(SegmentInner)
                    .selectable(
                        selected = isSelected,
                        onClick = { onSelect(index) },
                        role = Role.Tab,
                    )
                    .then(if (tags != null) Modifier.testTag(tags[index]) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = SegmentText,
                    color = if (isSelected) c.ink else c.ink2,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * These file-private styles and shapes fix the pill, segment, chip and tag typography and corner
 * radii in one place.
 */
private val PillText = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)
private val SegmentOuter = RoundedCornerShape(10.dp)
private val SegmentInner = RoundedCornerShape(8.dp)
private val SegmentText = TextStyle(fontSize = 13.5.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
private val SmallChipShape = RoundedCornerShape(8.dp)
private val ChipText = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
private val SmallChipText = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)
private val TagShape = RoundedCornerShape(7.dp)
private val TagText = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 15.sp)

/** 方向性图标：仅在 RTL 布局下水平镜像 back/forward/chevron。 */
@Composable
fun DirectionalIcon(
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color,
) {
    // Only the three listed vectors are mirrored, matched by equality. Any other icon keeps its
    // orientation even in a right-to-left layout.
    val mirrored = LocalLayoutDirection.current == LayoutDirection.Rtl && (
        icon == MikaIcons.back || icon == MikaIcons.forward || icon == MikaIcons.chevron
    )
    // scaleX = −1 inside graphicsLayer flips the drawing around its centre without changing how
    // the icon is measured or placed.
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        tint = tint,
        modifier = modifier.graphicsLayer { if (mirrored) scaleX = -1f },
    )
}

@Composable
fun BarIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    glass: Boolean = false,
    enabled: Boolean = true,
    badge: Boolean = false,
) {
    val c = MikaTheme.colors
    // glass adds a floating shadow and a surface-coloured circle behind the icon. The clip comes
    // before clickable, so the ripple is circular. When disabled, only the icon is dimmed, to
    // 0.35, not the circle.
    Box(
        modifier = Modifier
            .size(MikaSize.iconButton)
            .then(if (glass) Modifier.floatShadow(c, CircleShape).background(c.surface, CircleShape) else Modifier)
            .clip(CircleShape)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = label,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        DirectionalIcon(
            icon = icon,
            contentDescription = label,
            tint = c.ink,
            modifier = Modifier.size(MikaSize.icon).alpha(if (enabled) 1f else 0.35f),
        )
        // The badge is an 8dp circle in the page colour with 1dp of padding, then an accent fill.
        // The result is a 6dp accent dot with a 1dp ring that separates it from the icon beneath.
        if (badge) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 7.dp)
                    .size(8.dp)
                    .background(c.bg, CircleShape)
                    .padding(1.dp)
                    .background(c.accent, CircleShape),
            )
        }
    }
}

/**
 * 页头：标题居中，左侧可选图标按钮，右侧插槽。
 */
@Composable
fun TopBar(
    title: String,
    left: ImageVector? = null,
    onLeft: () -> Unit = {},
    leftLabel: String = "",
    leftBadge: Boolean = false,
    right: (@Composable RowScope.() -> Unit)? = null,
    subtitle: String? = null,
    subtitleColor: Color = Color.Unspecified,
    background: Color = MikaTheme.colors.bg,
) {
    val c = MikaTheme.colors
    // The background is drawn before the status-bar inset padding, so the colour extends behind
    // the status bar while the row sits just below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(MikaSize.topBar)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // When there is no left button, a spacer the size of an icon button takes its place.
            // The title stays centred as long as the right slot is the same width.
            if (left != null) {
                BarIconButton(
                    icon = left,
                    label = leftLabel,
                    onClick = onLeft,
                    badge = leftBadge,
                )
            } else {
                Spacer(Modifier.size(MikaSize.iconButton))
            }
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    style = MikaType.title,
                    color = c.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle is shown only when it is neither null nor empty.
                if (!subtitle.isNullOrEmpty()) {
                    Text(
                        text = subtitle,
                        style = MikaType.hint,
                        fontWeight = FontWeight.Medium,
                        color = if (subtitleColor == Color.Unspecified) c.ink3 else subtitleColor,
                        maxLines = 1,
                    )
                }
            }
            // A right slot wider than one icon button takes more space than the left side, which
            // moves the title off centre.
            if (right != null) {
                Row(verticalAlignment = Alignment.CenterVertically, content = right)
            } else {
                Spacer(Modifier.size(MikaSize.iconButton))
            }
        }
    }
}

/**
 * 可选择胶囊：选中时墨色底，未选时卡片面（小号为填充色底）。
 */
@Composable
fun SelectChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    small: Boolean = false,
) {
    // The fill has three cases: ink when selected, the fill colour when small and unselected, and
    // cardSurface when large and unselected. The text colour flips to the page background only
    // when selected, so it stays readable on ink.
    val c = MikaTheme.colors
    val shape = if (small) SmallChipShape else MikaShapes.pill
    Box(
        modifier = modifier
            .then(
                if (selected) {
                    Modifier.background(c.ink, shape)
                } else if (small) {
                    Modifier.background(c.fill, shape)
                } else {
                    Modifier.cardSurface(c, shape)
                },
            )
            .clip(shape)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton,
            )
            .height(if (small) 28.dp else 34.dp)
            .padding(horizontal = if (small) 10.dp else 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = if (small) SmallChipText else ChipText,
            color = if (selected) c.bg else c.ink,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/** 能力标签：Accent 为强调色胶囊，其余为中性灰胶囊。 */
@Composable
fun CapabilityTag(text: String, tone: TagTone = TagTone.Neutral) {
    val c = MikaTheme.colors
    // Every tone other than Accent gets the neutral grey look.
    val (bg, fg) = if (tone == TagTone.Accent) c.accentSoft to c.accent else c.greySoft to c.ink2
    Text(
        text = text,
        style = TagText,
        color = fg,
        maxLines = 1,
        modifier = Modifier
            .background(bg, TagShape)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/** 进度点：当前项为 18×6 强调色条，其余为 6×6 细线色点。 */
@Composable
fun ProgressDots(count: Int, current: Int, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        // A count of zero or less draws nothing, and a current value outside 0 until count leaves
        // every dot inactive. The active 18×6 bar uses CircleShape, so it gets fully rounded ends,
        // and spacedBy with CenterHorizontally centres the row of dots as a group.
        for (i in 0 until count) {
            val active = i == current
            Box(
                modifier = Modifier
                    .size(if (active) 18.dp else 6.dp, 6.dp)
                    .background(if (active) c.accent else c.hair, CircleShape),
            )
        }
    }
}
