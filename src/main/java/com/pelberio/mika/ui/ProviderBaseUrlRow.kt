/*
 * Shows a provider's base address as a row value, shortened by ModelsCopy.shortUrl rather than
 * shown in full.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.RowValue

class ProviderBaseUrlRow(
    private val provider: Provider,
) {
    @Composable
    fun RowScope.Value() {
        RowValue(ModelsCopy.shortUrl(provider.baseUrl))
    }
}
