/*
 * Builds the rows shown for settings that apply while work runs: keep-screen-on and mute switches,
 * a step limit row, and an optional parallel row. Switch values come in as plain values, and
 * changes go out through callbacks. The step limit row writes into two MutableState holders owned
 * by the caller: it seeds the custom limit text first and then sets the editing flag.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * A null stepLimit shows the settings_step_limit_off subtitle, and a null parallel leaves out the
 * last row.
 */
internal class DuringWorkRowsContent(
    private val onKeepScreenOn: (Boolean) -> Unit,
    private val keepScreenOn: Boolean,
    private val onMuteTarget: (Boolean) -> Unit,
    private val muteTarget: Boolean,
    private val stepLimit: Int?,
    private val parallel: ParallelSetting?,
    private val customLimitState: MutableState<String>,
    private val editingLimitState: MutableState<Boolean>,
    private val onParallelMax: (Int) -> Unit,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // Only this first row passes first = true. A tap on the row sends the negated value
        // through the same callback as its switch.
        ListRow(
            icon = MikaIcons.sun,
            title = stringResource(R.string.settings_keep_on),
            subtitle = stringResource(R.string.settings_keep_on_sub),
            first = true,
            onClick = { onKeepScreenOn(!keepScreenOn) },
            trailing = { MikaSwitch(keepScreenOn, onKeepScreenOn, modifier = Modifier.testTag("work-keep-screen-on")) },
        )

        // Mirrors the keep-on row and toggles muteTarget by sending its negation.
        ListRow(
            icon = MikaIcons.mute,
            title = stringResource(R.string.settings_mute),
            subtitle = stringResource(R.string.settings_mute_sub),
            onClick = { onMuteTarget(!muteTarget) },
            trailing = { MikaSwitch(muteTarget, onMuteTarget, modifier = Modifier.testTag("work-mute-target")) },
        )

        // 動作ステップ上限。プリセット外の値のときだけ入力欄に残す。
        ListRow(
            icon = MikaIcons.clock,
            title = stringResource(R.string.settings_step_limit),
            subtitle = stepLimit?.let { trPlural(R.plurals.chat_steps_n, it) }
                ?: stringResource(R.string.settings_step_limit_off),
            onClick = {
                customLimitState.value = if (stepLimit != null && stepLimit !in STEP_LIMIT_PRESETS) {
                    // stepLimit is smart-cast to Int because it is a constructor val that was
                    // null-checked in the same condition. For example, 37, if STEP_LIMIT_PRESETS
                    // lacks it, is seeded as the text 37.
                    stepLimit.toString()
                } else {
                    ""
                }
                editingLimitState.value = true
            },
        )

        // The row appears only when a setting is present, and its max changes go to onParallelMax.
        parallel?.let { setting ->
            ParallelRow(p = setting, onMax = onParallelMax)
        }
    }
}
