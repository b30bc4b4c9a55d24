/*
 * Jetpack Compose pieces for grouped list cards: a group label, a footer note, an icon tile, and
 * three row kinds (ListRow for navigation or value rows, RadioRow for single choice, InputRow for
 * a labelled text field). Each row draws its own separator at its top through topHairline, so the
 * caller must pass first = true for the top row of a card to keep a line off the card's edge. The
 * separator's inset matches where that row's text begins. Colors come from MikaTheme.colors and
 * text styles from MikaType. A Color.Unspecified argument means "use the theme default"
 * throughout.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// ──────────────────────── 列表件 ────────────────────────

/** 分隔线起始偏移：带图标的行 60dp，无图标的行 16dp。 */
private val TextStartWithIcon = 60.dp
/**
 * Equals the 16dp horizontal padding the rows apply, so a plain separator starts exactly where the
 * row text starts.
 */
private val TextStartPlain    = 16.dp

/** 组标题（卡片外上方小标）。组名走 [MikaType.label]，不承载 icon。 */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(top = 8.dp, bottom = 8.dp),
        color = MikaTheme.colors.ink3,
        style = MikaType.label,
    )
}

/** 卡片下方灰色说明文本；[color] 省略则用灰阶，也可传语义色（如 warn）。 */
@Composable
fun FooterNote(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    // Color.Unspecified works as the "not passed" marker here: any other color, including a
    // semantic one such as warn, replaces ink3.
    Text(
        text,
        modifier = modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        color = if (color != Color.Unspecified) color else MikaTheme.colors.ink3,
        style = MikaType.hint,
    )
}

/** 圆角方块 icon 容器。 */
@Composable
fun IconTile(icon: ImageVector, tone: TileTone = TileTone.Neutral) {
    // The pair from tone.colors is split in order: the first value fills the tile and the second
    // tints the icon.
    val (bg, fg) = tone.colors(MikaTheme.colors)
    Box(
        Modifier
            .size(MikaSize.tile)
            .background(bg, MikaShapes.tile),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(MikaSize.tileIcon), tint = fg) }
}

/** inset 分隔线：除首行外，在行顶部从 [start] 画到右端。 */
private fun Modifier.topHairline(first: Boolean, start: Dp, color: Color): Modifier =
    if (first) this else drawBehind {
        // The 0.5dp stroke is centered on this y, so it covers 0 to 0.5dp and stays inside the row
        // instead of spilling above its top edge.
        val y = 0.25.dp.toPx()
        // topHairline comes before padding in every caller's chain, so size.width is the full row
        // width and the line runs to the real right edge; only the start is inset.
        drawLine(
            color = color,
            start = Offset(start.toPx(), y),
            end = Offset(size.width, y),
            strokeWidth = 0.5.dp.toPx(),
        )
    }

/** 通用行骨架：[icon] 可空（无 icon 时分隔线从 16dp 起而非 60dp）；[detail] 可显示辅助第三行（沿用 [detailColor]）。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListRow(
    icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    first: Boolean = false,
    titleColor: Color = Color.Unspecified,
    tone: TileTone = TileTone.Neutral,
    detail: String? = null,
    detailColor: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    chevron: Boolean = false,
    accent: Boolean = false,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = MikaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .topHairline(first, if (icon != null) TextStartWithIcon else TextStartPlain, c.hair)
            .then(
                when {
                    // combinedClickable needs a non-null onClick, so the nullable one is wrapped
                    // in a lambda that does nothing when it is null. This gives a row that
                    // responds only to long press. remember(onClick) keeps the same wrapper until
                    // onClick changes.
                    onLongClick != null -> Modifier.combinedClickable(
                        onClick = remember(onClick) { { onClick?.invoke() } },
                        onLongClick = onLongClick,
                    )
                    // Only a tap handler was given, so plain clickable is used; with neither
                    // handler the row takes no touches. Placing the click modifier before heightIn
                    // and padding lets the touch area and ripple cover the padded area too.
                    onClick != null -> Modifier.clickable(onClick = onClick)
                    else -> Modifier
                }
            )
            .heightIn(min = MikaSize.rowMin)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // accent overrides tone: when accent is true, any tone passed in is ignored.
        if (icon != null) IconTile(icon, if (accent) TileTone.Accent else tone)
        // weight(1f) gives the text column all leftover width, which pushes the trailing slot and
        // the chevron to the row's end.
        Column(Modifier.weight(1f).padding(vertical = 11.dp)) {
            Text(title, color = if (titleColor != Color.Unspecified) titleColor else c.ink, style = MikaType.body)
            // An empty subtitle is treated like null, so it leaves no 2dp gap and the title stays
            // vertically centered.
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, modifier = Modifier.padding(top = 2.dp), color = c.ink3, style = MikaType.caption)
            }
            if (!detail.isNullOrEmpty()) {
                Text(
                    detail,
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (detailColor != Color.Unspecified) detailColor else c.ink3,
                    style = MikaType.hint,
                )
            }
        }
        // trailing runs in RowScope, so it can use weight or align. It is placed after the text
        // and before the chevron.
        trailing()
        if (chevron) RowChevron()
    }
}

/** 行右侧"值"文本槽（不换行、单行；语调可选）。 */
@Composable
fun RowValue(text: String, tone: ValueTone = ValueTone.Plain) {
    val c = MikaTheme.colors
    // The when covers every ValueTone branch used here. Plain uses the same grey as subtitles, and
    // Link uses the accent color.
    val color = when (tone) {
        ValueTone.Plain -> c.ink3
        ValueTone.Ok -> c.ok
        ValueTone.Warn -> c.warn
        ValueTone.Bad -> c.bad
        ValueTone.Link -> c.accent
    }
    val weight = if (tone == ValueTone.Link) FontWeight.Medium else FontWeight.Normal
    // With no wrapping and one line, a long value is cut at the row edge rather than growing the
    // row's height.
    Text(text, color = color, fontWeight = weight, softWrap = false, maxLines = 1, style = MikaType.value)
}

/** 行末 ›。 */
@Composable
fun RowChevron() {
    // Uses the same ink3 grey as plain RowValue text, so the chevron lines up visually with a
    // value placed before it.
    DirectionalIcon(
        MikaIcons.chevron, null,
        Modifier.size(MikaSize.smallIcon),
        tint = MikaTheme.colors.ink3,
    )
}

/**
 * 单选 radio 行：左侧 radio 圆点（选中 = accent 实心 + onAccent 点；未选/禁用 = 空心描边）+ 标题(+副标题)。
 * 行高 56dp 起、分隔线从 50dp 起。[below] 在标题下方插入内容；
 * [trailing] 在右侧插入控件。禁用态标题变灰。
 */
@Composable
fun RadioRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    subtitle: String? = null,
    first: Boolean = false,
    enabled: Boolean = true,
    /** 标题字体样式，默认 [MikaType.body]。 */
    titleStyle: TextStyle = MikaType.body,
    below: (@Composable () -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val c = MikaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            // 分隔线从正文首字起：16dp 边距 + 22dp 圆点 + 12dp 间距 = 50dp。
            .topHairline(first, 50.dp, c.hair)
            .selectable(selected, enabled, Role.RadioButton, onClick)
            .heightIn(min = 56.dp)
            // 左右 16dp；按内容自定高度（56dp 起）。
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The 22dp mark plus the row's 12dp spacing and 16dp padding give the 50dp separator inset
        // set above.
        RadioMark(selected, enabled)
        Column(Modifier.weight(1f).padding(vertical = 9.dp)) {
            // A disabled row greys its title. The subtitle is already ink3, so it looks the same
            // either way.
            Text(
                title,
                style = titleStyle,
                color = if (enabled) c.ink else c.ink3,
            )
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, modifier = Modifier.padding(top = 2.dp), color = c.ink3, style = MikaType.caption)
            }
            // below is wrapped in a 4dp top gap only when provided, so rows without it keep their
            // compact height.
            if (below != null) Box(Modifier.padding(top = 4.dp)) { below() }
        }
        trailing()
    }
}

/** radio 圆点：选中（且可用）为 accent 实心 + 居中 onAccent 小点；否则为 hair 色空心描边。 */
@Composable
private fun RadioMark(selected: Boolean, enabled: Boolean = true) {
    val c = MikaTheme.colors
    // Both flags must be true for the filled look. A selected but disabled row therefore shows the
    // same hollow ring as an unselected one.
    if (selected && enabled) {
        Box(
            Modifier.size(22.dp).background(c.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Box(Modifier.size(10.dp).background(c.onAccent, CircleShape)) }
    } else {
        // The ring has the same 22dp size as the filled mark, so switching state does not shift
        // the title.
        Box(Modifier.size(22.dp).border(1.6.dp, c.hair, CircleShape))
    }
}

/** 左标签 + 右输入框的表单行。
 *  [labelWidth] 控左标签宽度；[modifier] 加在输入框上；
 *  [trailing] 为输入框右侧的可选槽。 */
@Composable
fun InputRow(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    first: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    labelWidth: Dp = 84.dp,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Unlike the other rows, this one has no click handler and adds 12dp vertical padding directly
    // on the row instead of on an inner column.
    val c = MikaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .topHairline(first, TextStartPlain, c.hair)
            // 整行点按不收起键盘。
            .keepsKeyboard()
            .heightIn(min = MikaSize.rowMin)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左侧定宽标签；输入框铺满剩余宽度，内容顶在盒子起点。
        Text(label, modifier = Modifier.width(labelWidth), color = c.ink, style = MikaType.body)
        // The Box stacks the placeholder under the text field. TopStart aligns both, so the hint
        // sits exactly where typed text begins.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // value 为空时在输入框下层显示 placeholder。
            if (value.isEmpty()) {
                // The hint shows only while value is empty and disappears as soon as the first
                // character arrives through onChange.
                Text(placeholder, color = c.ink3, softWrap = false, maxLines = 1, style = MikaType.body)
            }
            // The caller's modifier goes on this field, not on the row. Input is limited to one
            // line, and autocorrect is off for every keyboard type.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = modifier.fillMaxWidth(),
                textStyle = MikaType.body.copy(color = c.ink),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboard),
                singleLine = true,
                // secret 时掩码显示（只影响展示，不改 value）。
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                cursorBrush = SolidColor(c.accent),
            )
        }
        // 可选尾部槽。
        if (trailing != null) Box(Modifier.padding(start = 8.dp), contentAlignment = Alignment.TopStart) { trailing() }
    }
}

/** inset 分隔线（默认从 [TextStartWithIcon] 起）。 */
@Composable
fun Hairline(start: Dp = TextStartWithIcon) =
    Box(Modifier.fillMaxWidth().padding(start = start).height(0.5.dp).background(MikaTheme.colors.hair))
