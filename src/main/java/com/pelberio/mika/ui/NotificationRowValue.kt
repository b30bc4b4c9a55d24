/*
 * Shows notification status text in the given tone, then a chevron. The caller derives both the
 * text and the tone from system status.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

@Composable
internal fun RowScope.NotificationRowValue(
    notifText: String,
    notifTone: ValueTone,
) {
    RowValue(text = notifText, tone = notifTone)
    RowChevron()
}
