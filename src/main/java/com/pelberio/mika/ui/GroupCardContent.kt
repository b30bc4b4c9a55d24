/*
 * Renders a settings card body with a Web Logins row when a site count is given and a Routes row
 * when a route count is given. Each row shows its pluralized count and a chevron. The take helper
 * decides which row gets first = true.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons

/** Card body: the optional Web Logins row then the optional Routes row. */
@Composable
private fun ColumnScope.GroupCardContent(
    webSitesCount: Int?,
    routes: Int?,
    onOpenWebSites: () -> Unit,
    onOpenRoutes: () -> Unit,
) {
    // Only the first row that is shown is marked as first.
    var first = true
    // Returns the flag, then clears it: with both counts, Web Logins gets true and Routes false;
    // with a null site count, Routes gets true.
    fun take(): Boolean = first.also { first = false }
    // A null count omits the row, but zero still shows it.
    webSitesCount?.let { count ->
        ListRow(MikaIcons.globe, stringResource(R.string.settings_web_logins), first = take(), onClick = onOpenWebSites) {
            RowValue(trPlural(R.plurals.settings_count_sites, count))
            RowChevron()
        }
    }
    // Calls take only when routes is non-null, so a hidden row never uses up the first flag.
    routes?.let { count ->
        ListRow(MikaIcons.route, stringResource(R.string.settings_routes), first = take(), onClick = onOpenRoutes) {
            RowValue(trPlural(R.plurals.settings_count_routes, count))
            RowChevron()
        }
    }
}
