/*
 * Builds two About rows that open fixed project pages through the caller's onOpenUrl. Each tap
 * hands one URL string to onOpenUrl.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.ProjectLinkRows(onOpenUrl: (String) -> Unit) {
    ListRow(
        MikaIcons.Code,
        AboutCopy.REPO,
        AboutCopy.REPO_SUB,
        true,
        onClick = remember(onOpenUrl) { { onOpenUrl("https://github.com/example-user/Mika") } },
    ) {
        RowChevron()
    }
    // The guide row's URL is the repository URL plus a page anchor. This row omits the fourth
    // positional argument, so ListRow's default applies. Its lambda is remembered per onOpenUrl,
    // like the row above.
    ListRow(
        MikaIcons.Book,
        AboutCopy.GUIDE,
        AboutCopy.GUIDE_SUB,
        onClick = remember(onOpenUrl) { { onOpenUrl("https://github.com/example-user/Mika#readme") } },
    ) {
        RowChevron()
    }
}
