/*
 * Called as a ColumnScope extension, it builds one ListRow whose subtitle is a loading label until
 * count is known, then a plural count, with a trailing clear action.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

/** The saved-routes row of the routes screen, showing a loading label until the count is known. */
internal class RoutesScreenCountRow(
    private val count: Int?,
    private val confirmClear: MutableState<Boolean>,
) {
@Composable
operator fun ColumnScope.invoke() {
    val icon = MikaIcons.route
    val title = stringResource(R.string.routes_saved)
    // Null means the count is not yet known, while zero is a real count and goes through trPlural.
    val subtitle = if (count == null) stringResource(R.string.loading)
        else trPlural(R.plurals.routes_count, count)
    // RoutesClearAction receives the same possibly-null count and the caller-owned confirmClear
    // state, which this row only passes along.
    ListRow(icon, title, subtitle, true, trailing = { RoutesClearAction(count, confirmClear) })
}
}
