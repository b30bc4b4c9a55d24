package com.pelberio.mika.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/** How far the content behind an open long-press menu is blurred at full progress. */
internal val menuBlur = 20.dp

/** The shape of a drawer row, also used for the lifted row of its long-press menu. */
internal val navShape = RoundedCornerShape(12.dp)

/**
 * The chat's long-press menu state: the message whose menu is open ([target]), or the message
 * whose text is being selected ([selecting]); at most one of the two at a time.
 */
@Stable
class MessageMenuHost {
    var target by mutableStateOf<MessageTarget?>(null)
        private set
    var selecting by mutableStateOf<String?>(null)
        private set

    fun open(t: MessageTarget) {
        selecting = null
        target = t
    }

    fun close() {
        target = null
    }

    /** Closes the menu and lets the message [key] be selected as plain text. */
    fun select(key: String) {
        target = null
        selecting = key
    }

    fun endSelection() {
        selecting = null
    }
}
