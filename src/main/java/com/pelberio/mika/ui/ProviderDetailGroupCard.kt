/*
 * Lays out a provider's detail card as four rows in a fixed order: status, kind, base URL and API
 * key, each value filled by a small row class. Only the key row takes taps.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.ListRow

class ProviderDetailGroupCard(
    private val state: ListState,
    private val provider: Provider,
    private val changingKey: MutableState<Boolean>,
    private val ui: ModelSetupUi,
) {
    @Composable
    fun ColumnScope.Content() {
        ListRow(
            icon = null,
            title = ModelsCopy.STATUS,
            first = true,
        ) {
            // with makes the row object the receiver, so its RowScope.Value extension can run
            // inside the ListRow's row content.
            with(ProviderStateRow(state)) {
                Value()
            }
        }
        ListRow(
            icon = null,
            title = ModelsCopy.KIND,
        ) {
            with(ProviderKindRow(provider)) {
                Value()
            }
        }
        ListRow(
            icon = null,
            title = ModelsCopy.BASE_URL,
        ) {
            with(ProviderBaseUrlRow(provider)) {
                Value()
            }
        }
        // This is the only row with onClick; a tap just sets the shared changingKey flag to true,
        // and nothing in this card resets it.
        ListRow(
            icon = null,
            title = "API Key",
            onClick = {
                changingKey.value = true
            },
        ) {
            with(ProviderKeyRow(ui, provider)) {
                Value()
            }
        }
    }
}
