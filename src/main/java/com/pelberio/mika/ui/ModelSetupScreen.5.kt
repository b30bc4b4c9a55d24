package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Emits the hint and the link as bare siblings with no container, so the caller's layout decides
 * how they stack.
 */
@Composable
private fun PresetSuggestion(form: AddForm, label: String, onUse: () -> Unit) {
    val colors = MikaTheme.colors
    FooterNote(
        ModelSetupCopy.presetSuggestion(form),
        Modifier.padding(top = 2.dp).testTag("setup-preset-hint"),
        colors.warn,
    )
    // The outer padding sits outside clickable, so that margin is not tappable, while the inner
    // vertical padding sits inside it and enlarges the touch target.
    Text(
        ModelSetupCopy.usePreset(label),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        color = colors.accent,
        modifier = Modifier.padding(start = 16.dp, bottom = 12.dp)
            .clickable(onClick = onUse)
            .testTag("setup-use-preset")
            .padding(vertical = 4.dp),
    )
}

/** Welcome notice dialog for the ChatGPT preset. */
@Composable
private fun ChatGptWelcome(onDismiss: () -> Unit) {
    // Dismissing from outside and pressing confirm both call onDismiss, so they behave the same.
    MikaDialog(
        onDismissRequest = onDismiss,
        title = { Text(ModelSetupCopy.chatGptWelcomeTitle) },
        content = {
            val colors = MikaTheme.colors
            Text(
                ModelSetupCopy.chatGptWelcomeNote,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                color = colors.textSecondary,
            )
        },
        confirm = {
            TextButton(
                onClick = onDismiss
            ) { AutoSizeText(ModelSetupCopy.chatGptWelcomeConfirm) }
        },
    )
}
