/*
 * Builds a (Composer, Int) lambda that captures the chat card, thread, actions, content slot,
 * value, modifier, block and changed flags. It then passes all of them to chatCardBody.
 */
package com.pelberio.mika.capsule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

private fun chatCardCallback(chat: CardView.Chat, thread: ChatThread, actions: CardActions, content: Function3<ColumnScope, Composer, Int, Unit>, value: Float, modifier: Modifier, block: Function2<Composer, Int, Unit>, changed: Int) = { it: Composer, it_: Int -> chatCardBody(chat, thread, actions, content, value, modifier, block, changed, it, it_) }
