/*
 * Builds the update-check and changelog rows from the current UpdateState. A tap on the check row
 * opens the Update sheet when an update is pending. Otherwise, and only when no check is running,
 * it stores update.manualRounds in waitingRound and then calls onCheck. The changelog row only
 * selects its sheet.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.UpdateRows(
    update: UpdateState,
    sheet: MutableState<AboutSheet>,
    onCheck: () -> Unit,
    waitingRound: MutableIntState,
) {
    // Computed on each recomposition from update and shown as the check row's trailing text.
    val value = AboutCopy.checkValue(update)
    ListRow(
        MikaIcons.Refresh,
        AboutCopy.CHECK,
        if (update.hasUpdate) AboutCopy.CHECK_SUB_NEW else AboutCopy.CHECK_SUB,
        true,
        onClick = remember(update, sheet, onCheck) {
            {
                // A pending update opens its sheet; otherwise a manual check starts unless one is running
                if (update.hasUpdate) {
                    sheet.value = AboutSheet.Update
                } else if (update.status != CheckStatus.Checking) {
                    // This stores the round count seen before the check starts. It is written
                    // before onCheck, so it keeps the pre-check value even if onCheck changes
                    // state at once.
                    waitingRound.intValue = update.manualRounds
                    onCheck()
                }
            }
        },
    ) {
        TrailingValue(value)
        RowChevron()
    }
    ListRow(
        MikaIcons.Lines,
        AboutCopy.CHANGELOG,
        AboutCopy.CHANGELOG_SUB,
        onClick = remember(sheet) { { sheet.value = AboutSheet.Changelog } },
    ) {
        RowChevron()
    }
}
