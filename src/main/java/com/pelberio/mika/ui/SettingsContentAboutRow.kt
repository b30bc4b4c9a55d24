/*
 * Renders the settings row that opens the About screen: the click callback goes straight to
 * ListRow, and both version values are handed on to SettingsContentAboutTrailing for the row's
 * right-hand side.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

/** About row with the version value and a chevron. */
internal class SettingsContentAboutRow(
    private val onOpenAbout: () -> Unit,
    private val updateVersion: String?,
    private val versionName: String,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The trailing slot builds a fresh SettingsContentAboutTrailing on each composition and
        // calls its RowScope invoke inside the slot's scope.
        ListRow(
            icon = MikaIcons.info,
            title = stringResource(R.string.settings_about),
            accent = true,
            onClick = onOpenAbout,
            trailing = {
                with(SettingsContentAboutTrailing(updateVersion, versionName)) { invoke() }
            },
        )
    }
}
