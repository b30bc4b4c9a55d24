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
) {
    /**
     * A row counts as selected when ui.picked matches this role, provider and model id. Only the
     * row at index 0 gets the first flag.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // At most 80 models are listed; anything else is entered manually below.
        shown.take(80).forEachIndexed { index, option ->
            RadioRow(
                title = option.id,
                selected = ui.picked(role, provider.id, option.id),
                onClick = { actions.pick(provider.id, option.id) },
                first = index == 0,
                titleStyle = ModelIdStyle,
                below = { ModelLabel(option, role) },
            )
        }
        val manualState = ui.manualPick[provider.id]
        ManualModel(p = provider, state = manualState ?: ListState.Idle, first = shown.isEmpty(), onUse = { actions.pickManual(provider.id, it) })
    }
}

/** What a listed model can do, as the role picker shows it under the id: its capability tags, vision-first for the vision role. */
@Composable
internal fun ModelLabel(option: ModelOption, role: ModelRole) {
    Tags(option, forVision = role == ModelRole.Vision)
}
