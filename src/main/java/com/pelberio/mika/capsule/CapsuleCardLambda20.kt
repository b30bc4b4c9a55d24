/*
 * Wraps the icon chip's vector, label, hint, selection, enablement, size, click handler and two
 * ints into a (Composer, Int) lambda that forwards everything to iconChipBody.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

import kotlin.jvm.functions.Function0

private fun iconChipCallback(vector: ImageVector, label: String, hint: String, selected: Boolean, enabled: Boolean, size: Float, onClick: Function0<Unit>, value: Int, value_: Int) = { it: Composer, it_: Int -> iconChipBody(vector, label, hint, selected, enabled, size, onClick, value, value_, it, it_) }
