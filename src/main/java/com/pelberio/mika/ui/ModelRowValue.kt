/*
 * Trailing content for the model row shows the main model's name, or a localized not-set text when
 * none is chosen, then a chevron.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

@Composable
internal fun RowScope.ModelRowValue(
    mainModel: String?,
) {
    RowValue(mainModel ?: stringResource(R.string.settings_not_set))
    RowChevron()
}
