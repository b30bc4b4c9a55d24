/*
 * Renders the developer options page as grouped cards. Speed and experimental switch lists come
 * from DeveloperSwitches built off the current SpeedFlags. Toggling one builds a new SpeedFlags
 * with that switch's change and hands it to onSpeed, so the caller owns the state. The grounding
 * card and the run-stats row appear only when their optional arguments are given.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.PageScaffold

/**
 * A getter, so tr runs on each read rather than once.
 */
val DEVELOPER_NOTE: String get() = tr(R.string.dev_note)

/** 开发者选项页：速度开关、实验特性、可选的 grounding 设置和运行日志项。 */
@Composable
fun DeveloperOptionsScreen(
    speed: SpeedFlags,
    onSpeed: (SpeedFlags) -> Unit,
    onBack: () -> Unit,
    grounding: GroundingSetting? = null,
    onGrounding: (Boolean) -> Unit = {},
    onOpenRunStats: (() -> Unit)? = null,
) {
    PageScaffold(tr(R.string.settings_developer), onBack = onBack) {
        GroupLabel(tr(R.string.dev_speed))
        SwitchGroup(DeveloperSwitches.speed(speed), onSpeed)
        GroupLabel(tr(R.string.dev_experiments))
        SwitchGroup(DeveloperSwitches.experimental(speed), onSpeed)
        if (grounding != null) {
            GroupLabel(GroundingCopy.GROUP)
            GroupCard {
                // Row tap and switch both report the wanted verified value; the row sends the
                // negation of the current one, so verified true sends false. The remember keys
                // rebuild the lambda when the callback or setting changes.
                ListRow(
                    null,
                    title = GroundingCopy.TITLE,
                    subtitle = GroundingCopy.subtitle(grounding.model),
                    first = true,
                    onClick = remember(onGrounding, grounding) { { onGrounding(!grounding.verified) } },
                    trailing = {
                        MikaSwitch(
                            checked = grounding.verified,
                            onCheckedChange = onGrounding,
                            modifier = Modifier.testTag("dev-grounding-verified"),
                        )
                    },
                )
            }
        }
        GroupLabel(tr(R.string.dev_run_log))
        GroupCard {
            TraceSettingsRows()
            // Shown only when a handler is supplied; it has no trailing control.
            if (onOpenRunStats != null) {
                ListRow(
                    null,
                    title = RunMetricsCopy.STATS_TITLE,
                    subtitle = RunMetricsCopy.STATS_SUBTITLE,
                    onClick = onOpenRunStats,
                    trailing = {},
                )
            }
        }
        FooterNote(text = DEVELOPER_NOTE)
    }
}

/**
 * One card with a row per switch, and only index 0 marked first. Row tap passes !s.checked to
 * s.change, and the switch passes its new value. Each switch's test tag is "dev-" plus its id.
 */
@Composable
private fun SwitchGroup(switches: List<DevSwitch>, onSpeed: (SpeedFlags) -> Unit) = GroupCard {
    switches.forEachIndexed { i, s ->
        ListRow(
            null,
            title = s.title, subtitle = s.subtitle, first = i == 0,
            onClick = remember(onSpeed, s) { { onSpeed(s.change(!s.checked)) } },
            trailing = { MikaSwitch(s.checked, remember(onSpeed, s) { { on: Boolean -> onSpeed(s.change(on)) } }, Modifier.testTag("dev-${s.id}")) },
        )
    }
}
