/*
 * Draws a single row whose click is forwarded unchanged to onOpenSelfCheck, using string resources
 * for its title and subtitle.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.components.RowChevron

/**
 * 「诊断与恢复」里通往自检页的入口行。
 */
@Composable
internal fun ColumnScope.RecoverySelfCheckRow(
    onOpenSelfCheck: () -> Unit,
) {
    ListRow(
        icon = MikaIcons.bug,
        title = stringResource(R.string.selfcheck_title),
        subtitle = stringResource(R.string.selfcheck_row_sub),
        chevron = true,
        onClick = onOpenSelfCheck,
        trailing = { RowChevron() },
    )
}
