/*
 * Draws one accent-styled plus-icon row titled for adding a provider; tapping it calls the
 * picker's add-provider action.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons

class RolePickerAddProviderRow(
    private val colors: MikaColors,
    private val actions: RolePickerActions,
) {
    /**
     * As a member extension on ColumnScope, this can be called only where this object and a column
     * scope are both receivers.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        ListRow(
            icon = MikaIcons.Plus, title = ModelsCopy.ADD_PROVIDER, onClick = actions.addProvider,
            tone = TileTone.Accent, accent = true,
        )
    }
}
