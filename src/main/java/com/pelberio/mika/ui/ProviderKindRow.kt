/*
 * Shows a provider's kind as a row value, using the label ModelsCopy.kindLabel gives for
 * provider.kind.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.RowValue

class ProviderKindRow(
    private val provider: Provider,
) {
    @Composable
    fun RowScope.Value() {
        RowValue(ModelsCopy.kindLabel(provider.kind))
    }
}
