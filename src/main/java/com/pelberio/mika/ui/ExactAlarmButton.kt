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
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons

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
    StateCard(MikaIcons.alarm, tr(R.string.exact_alarm_needed), tone = TileTone.Warn) {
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

/**
 * Runs a plan change, then reloads the plans snapshot; a failure leaves the old snapshot and shows
 * its message (or a generic one) in [error]. Only a full success clears the error.
 */
internal fun runAction(
    context: Context,
    snapshot: MutableState<TriggerSnapshot>,
    error: MutableState<String?>,
    block: () -> Unit,
) {
    runCatching {
        block()
        snapshot.value = TriggerRuntime.snapshot(context)
        error.value = null
    }.onFailure { error.value = it.message ?: tr(R.string.op_failed) }
}
