/*
 * Shows a one-line time field whose text lives in the caller's valueState. When the time at is in
 * the future, it also lists the plan's coming firings, found by rescheduling the plan to at and
 * asking upcoming for a count of 3 after it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.rescheduledTo
import com.pelberio.mika.core.trigger.upcoming
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

@Composable
internal fun PlanPreviewEditor(
    plan: TriggerDefinition,
    at: Long?,
    valueState: MutableState<String>,
) {
    Column {
        // Every keystroke goes straight into valueState, and turning the text into at happens
        // outside this function.
        OutlinedTextField(
            value = valueState.value,
            onValueChange = { valueState.value = it },
            modifier = Modifier.keepsKeyboard(),
            label = { Text(tr(R.string.plans_time)) },
            singleLine = true,
        )
        // Only preview the next firings when the chosen time is still ahead
        if (at != null && at > System.currentTimeMillis()) {
            Spacer(Modifier.height(8.dp))
            Text(
                tr(R.string.plans_preview),
                style = MikaType.caption,
                color = MikaTheme.colors.ink3,
            )
            // This is recomputed on each recomposition. Rows are labelled from 1, so the first
            // firing reads "1" followed by its formatted time.
            upcoming(plan.rescheduledTo(at), afterMs = at, count = 3).forEachIndexed { i, fire ->
                Text(
                    "${i + 1}  ${formatPlanTime(fire)}",
                    style = MikaType.caption,
                    color = MikaTheme.colors.ink3,
                )
            }
        }
    }
}
