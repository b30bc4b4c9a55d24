/*
 * Summarizes the system status as a pill in the phone operations row's trailing slot, followed by
 * a chevron.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.RowChevron

@Composable
internal fun RowScope.PhoneOpsRowValue(
    status: SystemStatus,
) {
    PhoneOpsPill(status)
    RowChevron()
}
