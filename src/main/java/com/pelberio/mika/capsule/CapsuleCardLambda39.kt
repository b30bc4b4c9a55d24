/*
 * Captures the same values as the capsuleCardBody callback, but the returned (Composer, Int)
 * lambda calls capsuleCardViewBody instead. It passes the card view, bitmap, flags, slots, thread
 * and padding through unchanged.
 */
package com.pelberio.mika.capsule

import android.graphics.Bitmap

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3

/**
 * block_ takes a Dp, while bottomPadding is captured as a plain Float.
 */
private fun capsuleCardViewCallback(view: CardView, bitmap: Bitmap, expanded: Boolean, actions: CardActions, block: Function3<RowScope, Composer, Int, Unit>, modifier: Modifier, ui: CardInputUi, thread: ChatThread, bottomPadding: Float, block_: Function1<Dp, Unit>, changed: Int, changed_: Int) = { it: Composer, it_: Int -> capsuleCardViewBody(view, bitmap, expanded, actions, block, modifier, ui, thread, bottomPadding, block_, changed, changed_, it, it_) }
