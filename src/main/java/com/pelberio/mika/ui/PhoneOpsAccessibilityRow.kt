/*
 * Shows the accessibility row's value, passing the given text and tone straight to RowValue
 * unchanged.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

// 无障碍行右侧的状态值。
@Composable
internal fun RowScope.PhoneOpsAccessibilityRow(a11yText: String, a11yTone: ValueTone) {
    RowValue(a11yText, a11yTone)
}
