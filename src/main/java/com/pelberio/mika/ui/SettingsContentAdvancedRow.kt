/*
 * Renders the accented Advanced settings row with a title, subtitle and chevron, and tapping it
 * calls the supplied onOpenAdvanced callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

/** Advanced settings entry. */
internal class SettingsContentAdvancedRow(
    private val onOpenAdvanced: () -> Unit,
) {
    /**
     * Defined on ColumnScope, so it can only be called inside a column, where the row stacks with
     * the other settings rows.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        ListRow(
            icon = MikaIcons.wrench,
            title = stringResource(R.string.settings_advanced),
            subtitle = stringResource(R.string.settings_advanced_sub),
            accent = true,
            onClick = onOpenAdvanced,
            trailing = { RowChevron() },
        )
    }
}
