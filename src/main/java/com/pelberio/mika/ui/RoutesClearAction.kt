/*
 * Draws a "clear all" text action inside a row. Tapping it only sets confirmClear to true and
 * clears nothing by itself.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * count null and count 0 are treated the same, and nothing is drawn; for example count 3 shows the
 * action.
 */
@Composable
internal fun RowScope.RoutesClearAction(
    count: Int?,
    confirmClear: MutableState<Boolean>,
) {
    // 有记录时才显示「全部清除」
    if (count != null && count > 0) {
        // clickable comes before padding, so the 4.dp padding is part of the tappable area.
        Text(
            stringResource(R.string.routes_clear_all),
            color = MikaTheme.colors.bad,
            style = MikaType.value,
            modifier = Modifier
                .clickable { confirmClear.value = true }
                .padding(4.dp),
        )
    }
}
