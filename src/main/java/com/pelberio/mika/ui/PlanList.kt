/*
 * Renders one PlanRow per plan in the given order and pairs each with its latest window from the
 * snapshot. Tapping a row stores the plan in acting. The toggle calls TriggerRuntime.setEnabled
 * through act, whose two callbacks write either the new snapshot or an error message.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerSnapshot
import com.pelberio.mika.task.TriggerRuntime

@Composable
internal fun ColumnScope.PlanList(
    shown: List<TriggerDefinition>,
    context: Context,
    snapshot: MutableState<TriggerSnapshot>,
    acting: MutableState<TriggerDefinition?>,
    error: MutableState<String?>,
) {
    shown.forEachIndexed { index, plan ->
        // Most recent window that belongs to this plan
        val last = snapshot.value.windows
            .filter { it.triggerId == plan.id }
            .maxByOrNull { it.dueAtMs }
        // last is null when no window carries this plan's id, and first is true only for index 0.
        PlanRow(
            plan = plan,
            last = last,
            first = index == 0,
            onClick = { acting.value = plan },
            onToggle = { on ->
                act(context, { snapshot.value = it }, { error.value = it }) {
                    TriggerRuntime.setEnabled(context, plan.id, on)
                }
            },
        )
    }
}
