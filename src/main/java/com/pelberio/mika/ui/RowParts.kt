package com.pelberio.mika.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.mikaFieldColors
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// Rows and text pieces the settings, models and review pages share.

/** Colour of a banner. */
enum class BannerTone { Accent }

/** A divider between rows of a card. */
@Composable
fun CardDivider() {
    Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp).background(MikaTheme.colors.hair))
}

/** A short accent-coloured marker text. */
@Composable
fun AccentText(text: String) {
    Text(text, color = MikaTheme.colors.accent, style = MikaType.hint, maxLines = 1)
}

/** One line of text that shrinks its font until it fits. */
@Composable
fun AutoSizeText(text: String, style: TextStyle = MikaType.label, minSize: TextUnit = 10.sp) {
    var size by remember(text, style) { mutableStateOf(style.fontSize) }
    Text(
        text,
        style = style.copy(fontSize = size),
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { if (it.hasVisualOverflow && size > minSize) size = (size.value - 1).sp },
    )
}

/** A hint line with a small picture before it. */
@Composable
fun HintRow(text: String, @DrawableRes icon: Int) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), null, tint = Color.Unspecified, modifier = Modifier.size(MikaSize.tile))
        Text(text, color = MikaTheme.colors.ink2, style = MikaType.hint)
    }
}

/** A tappable row with a title, its description and a picture. */
@Composable
fun ActionRow(title: String, description: String, @DrawableRes icon: Int, onClick: () -> Unit) {
    val c = MikaTheme.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = MikaSize.rowMin)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), null, tint = Color.Unspecified, modifier = Modifier.size(MikaSize.tile))
        Column(Modifier.weight(1f)) {
            Text(title, color = c.ink, style = MikaType.body)
            Text(description, color = c.ink3, style = MikaType.caption)
        }
    }
}

/** A tappable row with an icon and text, both in [color]. */
@Composable
fun ActionRow(text: String, icon: ImageVector, color: Color, onClick: () -> Unit, testTag: String = "") {
    Row(
        Modifier.fillMaxWidth().testTag(testTag).clickable(onClick = onClick).heightIn(min = MikaSize.rowMin)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = color, modifier = Modifier.size(MikaSize.icon))
        Text(text, color = color, style = MikaType.body)
    }
}

/** A row to pick, with a title and an optional caption. */
@Composable
fun SelectableRow(title: String, caption: String?, onClick: () -> Unit, shape: Shape = MikaShapes.card) {
    val c = MikaTheme.colors
    Column(
        Modifier.fillMaxWidth().background(c.surface, shape).clickable(onClick = onClick)
            .heightIn(min = MikaSize.rowMin).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, color = c.ink, style = MikaType.body)
        if (caption != null) Text(caption, color = c.ink3, style = MikaType.caption)
    }
}

/** A text field in the Mika palette; [secure] hides what is typed. */
@Composable
fun MikaTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    secure: Boolean = false,
    testTag: String = "",
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.testTag(testTag),
        singleLine = true,
        textStyle = MikaType.body,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = if (secure) KeyboardType.Password else KeyboardType.Text,
        ),
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        colors = mikaFieldColors(),
    )
}

/** The colour [RowValue] gives this tone. */
@Composable
fun com.pelberio.mika.ui.components.ValueTone.color(): Color {
    val c = MikaTheme.colors
    return when (this) {
        com.pelberio.mika.ui.components.ValueTone.Plain -> c.ink3
        com.pelberio.mika.ui.components.ValueTone.Ok -> c.ok
        com.pelberio.mika.ui.components.ValueTone.Warn -> c.warn
        com.pelberio.mika.ui.components.ValueTone.Bad -> c.bad
        com.pelberio.mika.ui.components.ValueTone.Link -> c.accent
    }
}
