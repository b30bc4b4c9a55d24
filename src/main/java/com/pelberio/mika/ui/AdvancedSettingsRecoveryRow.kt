/*
 * Draws the recovery entry as one tappable row whose only trailing content is a chevron and whose
 * click is handed straight to onOpenRecovery.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

/** 恢复入口行，单独成组，始终作为首行绘制。 */
@Composable
internal fun ColumnScope.AdvancedSettingsRecoveryRow(onOpenRecovery: () -> Unit) {
    ListRow(
        icon = MikaIcons.wrench,
        title = stringResource(R.string.settings_recovery),
        first = true,
        onClick = onOpenRecovery,
    ) { RowChevron() }
}
