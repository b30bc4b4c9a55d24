/*
 * Lists a provider's models inline, each with the roles it holds for this provider, then adds a
 * view-all row when more exist. Tapping a model stores it in the shared using state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaColors

class ProviderModelsRows(
    private val list: List<ModelOption>,
    private val colors: MikaColors,
    private val actions: ProviderDetailActions,
    private val ui: ModelSetupUi,
    private val provider: Provider,
    private val using: MutableState<ModelOption?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Only the first three models are listed inline; the rest sit behind "view all".
        list.take(3).forEachIndexed { i, o ->
            ModelRow(o, ui.rolesOf(provider.id, o.id), i == 0, { using.value = o })
        }
        // With five models, rows 0 to 2 show above and viewAll gets 5, the full count; with three
        // or fewer, no extra row appears.
        if (list.size > 3) {
            ListRow(icon = null, title = ModelsCopy.viewAll(list.size), titleColor = colors.accent, onClick = actions.showAll) {}
        }
    }
}
