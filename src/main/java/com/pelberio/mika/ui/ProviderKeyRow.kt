/*
 * Fills a key row with two values: saved-or-none status first, then a change label in the link
 * tone.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

class ProviderKeyRow(
    private val ui: ModelSetupUi,
    private val provider: Provider,
) {
    @Composable
    fun RowScope.Value() {
        RowValue(
            if (provider.id in ui.keyed) {
                ModelsCopy.KEY_SAVED
            } else {
                ModelsCopy.KEY_NONE
            },
        )
        RowValue(ModelsCopy.CHANGE, ValueTone.Link)
    }
}
