/*
 * Renders one accented settings row that opens the developer screen when tapped, with only a
 * chevron trailing.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.DeveloperRowContent(
    onOpenDeveloper: () -> Unit,
) {
    // This emits the whole ListRow rather than just trailing content, so it needs a column
    // receiver.
    ListRow(
        icon = MikaIcons.code,
        title = stringResource(R.string.settings_developer),
        accent = true,
        onClick = onOpenDeveloper,
        trailing = { RowChevron() },
    )
}
