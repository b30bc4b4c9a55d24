/*
 * Turns a provider's model-listing state into one row value with a matching tone.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

class ProviderStateRow(
    private val state: ListState,
) {
    @Composable
    fun RowScope.Value() {
        // Running is matched by equality and Failed by type; every other state shows as connected
        // in the ok tone.
        when {
            state == ListState.Running -> RowValue(ModelsCopy.LISTING)
            state is ListState.Failed -> RowValue(ModelsCopy.LIST_FAILED, ValueTone.Bad)
            else -> RowValue(ModelsCopy.CONNECTED, ValueTone.Ok)
        }
    }
}
