/*
 * Builds the About screen's feedback row. Tapping it writes AboutSheet.Feedback into the shared
 * sheet state that the caller passes in.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.theme.MikaIcons

@Composable
internal fun ColumnScope.FeedbackRows(sheet: MutableState<AboutSheet>) {
    // The click lambda is remembered per sheet object, so recomposition reuses it until a
    // different state holder is passed.
    ListRow(
        MikaIcons.Bug,
        AboutCopy.FEEDBACK,
        AboutCopy.FEEDBACK_SUB,
        true,
        onClick = remember(sheet) { { sheet.value = AboutSheet.Feedback } },
    ) {
        RowChevron()
    }
}
