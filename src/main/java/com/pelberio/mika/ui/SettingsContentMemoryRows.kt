/*
 * Renders one or two settings rows: a memory and data row, present only when onOpenMemory is
 * non-null, then an app-access row that is always shown. The accent goes to whichever row comes
 * first, so exactly one of the rows is accented.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * Memory/data and app-access rows. The app-access row is only accented when there is no
 * memory row above it.
 */
internal class SettingsContentMemoryRows(
    private val onOpenMemory: (() -> Unit)?,
    private val onOpenAppAccess: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // A null callback drops the memory row entirely instead of showing a disabled one, and a
        // non-null callback becomes its onClick.
        onOpenMemory?.let {
            ListRow(
                icon = MikaIcons.heart,
                title = stringResource(R.string.settings_memory_data),
                subtitle = stringResource(R.string.settings_memory_sub),
                accent = true,
                onClick = it,
                trailing = { RowChevron() },
            )
        }
        // The accent uses the same null check, so onOpenMemory = null yields a single accented
        // app-access row.
        ListRow(
            icon = MikaIcons.shield,
            title = stringResource(R.string.appaccess_title),
            subtitle = stringResource(R.string.appaccess_row_sub),
            accent = onOpenMemory == null,
            onClick = onOpenAppAccess,
            trailing = { RowChevron() },
        )
    }
}
