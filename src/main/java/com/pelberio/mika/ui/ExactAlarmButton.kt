package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.R
import com.pelberio.mika.core.trigger.TriggerSnapshot
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.StateCard

/**
 * Shown by PlansScreen only while exact alarms cannot be scheduled. The button opens the system
 * settings screen for that permission.
 */
@Composable
internal fun ExactAlarmBanner(
    context: Context,
    snapshot: MutableState<TriggerSnapshot>,
    error: MutableState<String?>,
) {
    StateCard(tr(R.string.exact_alarm_needed)) {
        MikaButton(
            tr(R.string.turn_on_go),
            {
                // Goes through runAction with the same snapshot and error states that the plan
                // actions use.
                runAction(context, snapshot, error) {
                    context.startActivity(TriggerRuntime.exactAlarmSettings(context))
                }
            },
            kind = ButtonKind.Primary,
            size = ButtonSize.Small,
        )
    }
}
