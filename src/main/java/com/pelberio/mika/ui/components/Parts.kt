package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Small building blocks the screens share, next to the rows, controls and surfaces.

/** Button look: filled accent, card face, soft grey fill, or bare text. */
enum class ButtonKind { Primary, Secondary, Tonal, Text }

/** Button height, side padding, corner shape and text style. */
enum class ButtonSize(val height: Dp, val padding: Dp) {
    Large(MikaSize.button, 20.dp),
    Medium(40.dp, 16.dp),
    Small(32.dp, 12.dp);

    val shape get() = MikaShapes.pill
    val text get() = if (this == Large) MikaType.label else MikaType.hint
}

/** Colour of a status pill. */
enum class PillTone { Ok, Warn, Accent, Neutral }

/** Colour of a capability tag. */
enum class TagTone { Accent, Neutral }

/** Colour of an icon tile or a state card. */
enum class TileTone {
    Accent, Ok, Warn, Bad, Neutral;

    /** The soft background first, then the icon tint. */
    fun colors(c: MikaColors): Pair<Color, Color> = when (this) {
        Accent -> c.accentSoft to c.accent
        Ok -> c.okSoft to c.ok
        Warn -> c.warnSoft to c.warn
        Bad -> c.badSoft to c.bad
        Neutral -> c.greySoft to c.ink2
    }
}

/** Colour of a row's value text; [Link] reads as a tappable accent. */
enum class ValueTone { Plain, Ok, Warn, Bad, Link }

/** Colour of a small badge. */
enum class BadgeTone { Warn }

/** State of one step on a timeline: where its dot sits and how it is drawn. */
enum class StepState { Ok, Done, Run, Wait, Dim, Failed }

/** The recorded background a glass surface blurs, with where it sits in the root. */
class GlassBackdrop(val layer: GraphicsLayer) {
    var origin: Offset by mutableStateOf(Offset.Zero)
}

/** A tap inside this element does not close the keyboard in a [KeyboardDismissArea]. */
fun Modifier.keepsKeyboard(): Modifier = pointerInput(Unit) { detectTapGestures { } }

/** A tap anywhere in this area that no child takes closes the keyboard. */
@Composable
fun KeyboardDismissArea(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val focus = LocalFocusManager.current
    Box(modifier.pointerInput(focus) { detectTapGestures { focus.clearFocus() } }) { content() }
}

/** Field colours in the Mika palette. */
@Composable
fun mikaFieldColors(): TextFieldColors {
    val c = MikaTheme.colors
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.ink,
        unfocusedTextColor = c.ink,
        focusedBorderColor = c.accent,
        unfocusedBorderColor = c.hair,
        cursorColor = c.accent,
        focusedContainerColor = c.surface,
        unfocusedContainerColor = c.surface,
        focusedPlaceholderColor = c.ink3,
        unfocusedPlaceholderColor = c.ink3,
    )
}

/** A text field with a hint; single line unless told otherwise. */
@Composable
fun MikaInput(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keepOpen: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().then(if (keepOpen) Modifier.keepsKeyboard() else Modifier),
        placeholder = { Text(hint, style = MikaType.body) },
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        textStyle = MikaType.body,
        colors = mikaFieldColors(),
    )
}

/** A search box. */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, style = MikaType.body) },
        singleLine = true,
        shape = MikaShapes.pill,
        textStyle = MikaType.body,
        colors = mikaFieldColors(),
    )
}

/** A quiet centred line for an empty list. */
@Composable
fun EmptyNote(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MikaTheme.colors.ink3, style = MikaType.hint)
    }
}

/** A small rounded badge. */
@Composable
fun MikaBadge(text: String, tone: BadgeTone = BadgeTone.Warn) {
    val c = MikaTheme.colors
    val (bg, fg) = when (tone) {
        BadgeTone.Warn -> c.warnSoft to c.warn
    }
    Text(
        text,
        color = fg,
        style = MikaType.caption,
        maxLines = 1,
        modifier = Modifier.background(bg, MikaShapes.pill).padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/** A row of buttons under a card's content, from the end. */
@Composable
fun RowActions(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** An icon in [tint] with a caption beside it. */
@Composable
fun DescriptionRow(icon: ImageVector, tint: Color, caption: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(MikaSize.icon))
        Text(caption, color = MikaTheme.colors.ink2, style = MikaType.body)
    }
}

/** An icon, a label and its helper line; a check shows when [selected]. */
@Composable
fun SelectionRow(
    icon: ImageVector,
    tint: Color,
    label: String,
    helper: String,
    selected: Boolean,
    onClick: () -> Unit,
    selectionVisible: Boolean = true,
) {
    val c = MikaTheme.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = MikaSize.rowMin)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(MikaSize.icon))
        Column(Modifier.weight(1f)) {
            Text(label, color = c.ink, style = MikaType.body)
            Text(helper, color = c.ink3, style = MikaType.caption)
        }
        if (selectionVisible && selected) Icon(com.pelberio.mika.ui.theme.MikaIcons.check, null, tint = c.accent)
    }
}

/** A title and subtitle row with a trailing slot. */
@Composable
fun LeadingRow(
    title: String,
    subtitle: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    onClick: (() -> Unit)? = null,
) {
    ListRow(icon = null, title = title, subtitle = subtitle, onClick = onClick, trailing = trailing)
}

/** The label of a text button; red when [destructive]. */
@Composable
fun ButtonLabel(text: String, destructive: Boolean = false) {
    Text(
        text,
        color = if (destructive) MikaTheme.colors.bad else MikaTheme.colors.accent,
        style = MikaType.label,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A labelled checkbox. */
@Composable
fun ToggleRow(title: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(checked, onChecked)
        Text(title, modifier = Modifier.padding(start = 4.dp))
    }
}

/** One choice in an [ActionSheet]. */
class SheetAction(val text: String, val destructive: Boolean = false, val onClick: () -> Unit)

/** A bottom sheet of choices; picking one closes it, then runs the choice. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionSheet(title: String, actions: List<SheetAction>, onDismiss: () -> Unit) {
    val c = MikaTheme.colors
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surface) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
            Text(
                title,
                color = c.ink3,
                style = MikaType.hint,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
            actions.forEach { a ->
                Text(
                    a.text,
                    color = if (a.destructive) c.bad else c.ink,
                    style = MikaType.body,
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onDismiss(); a.onClick() }
                        .heightIn(min = MikaSize.rowMin)
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                )
            }
        }
    }
}

/** A page with a top bar and a scrolling column. */
@Composable
fun SubPage(
    title: String,
    onBack: () -> Unit,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    PageBackground {
        Column(Modifier.fillMaxWidth()) {
            TopBar(title = title, left = com.pelberio.mika.ui.theme.MikaIcons.back, onLeft = onBack, right = actions)
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
        }
    }
}

/**
 * One step on a vertical timeline: a dot for [state] with the line through it ([first] and
 * [last] end the line), and the step's content beside it. [dotTop] places the dot.
 */
@Composable
fun StepItem(
    state: StepState,
    first: Boolean,
    last: Boolean,
    modifier: Modifier = Modifier,
    dotTop: Dp = 16.dp,
    content: @Composable () -> Unit,
) {
    val c = MikaTheme.colors
    val dot = when (state) {
        StepState.Ok, StepState.Done -> c.ok
        StepState.Run -> c.accent
        StepState.Wait -> c.warn
        StepState.Dim -> c.ink3
        StepState.Failed -> c.bad
    }
    Row(modifier.fillMaxWidth()) {
        Box(Modifier.width(28.dp).fillMaxHeight()) {
            Box(
                Modifier.align(Alignment.TopCenter).width(1.dp)
                    .heightIn(min = dotTop).alpha(if (first) 0f else 1f).background(c.hair),
            )
            Box(
                Modifier.padding(top = dotTop - 4.dp).align(Alignment.TopCenter).size(8.dp)
                    .background(dot, CircleShape),
            )
            if (!last) {
                Box(Modifier.padding(top = dotTop + 4.dp).align(Alignment.TopCenter).width(1.dp).fillMaxHeight().background(c.hair))
            }
        }
        Box(Modifier.weight(1f)) { content() }
    }
}
