package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.RadioRow

/**
 * Column content for one role: the provider's models as radio rows, followed by a manual-entry
 * row.
 */
class RolePickerModelsContent(
    private val shown: List<ModelOption>,
    private val provider: Provider,
    private val ui: ModelSetupUi,
    private val actions: RolePickerActions,
    private val role: ModelRole,
) : @Composable ColumnScope.() -> Unit {
    /**
     * A row counts as selected when ui.picked matches this role, provider and model id. Only the
     * row at index 0 gets the first flag.
     */
    @Composable
    override fun invoke(_this: ColumnScope) {
        // At most 80 models are listed; anything else is entered manually below.
        shown.take(80).forEachIndexed { index, option ->
            RadioRow(
                label = option.id,
                selected = ui.picked(role, provider.id, option.id),
                onSelect = { actions.pick(provider.id, option.id) },
                first = index == 0,
                style = ModelIdStyle,
                subtitle = { ModelLabel(option, role) },
            )
        }
        val manualState = ui.manualPick[provider.id]
        ManualModel(provider = provider, state = manualState, last = shown.isEmpty(), onText = { actions.pickManual(provider.id, it) })
    }
}
