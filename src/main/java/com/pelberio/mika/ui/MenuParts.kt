package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelberio.mika.core.agent.QuoteMessage

/** One action of a long-press menu; [color] tints it (for example red for delete). */
class MenuEntry(
    val text: String,
    val icon: ImageVector,
    val tag: String,
    val color: Color = Color.Unspecified,
    val onClick: () -> Unit,
)

/** Where the lifted row and its menu go: their tops, and whether the menu opens above the row. */
data class MenuPlacement(val rowTop: Float, val menuTop: Float, val above: Boolean)

/** The message a long-press menu acts on: its key, who wrote it, its text, where its bubble is, and its lifted look. */
data class MessageTarget(
    val key: String,
    val from: QuoteMessage.From,
    val text: String,
    val bounds: Rect,
    val lifted: @Composable () -> Unit,
)
