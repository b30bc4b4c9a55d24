package com.pelberio.mika.ui

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons

/** Phone-operation pill, from the SDK level, the built-in shell and the accessibility state. */
@Composable
internal fun PhoneOpsPill(status: SystemStatus) {
    val pill = when {
        // The SDK check comes first, so devices below Android 12 (S) always show Unsupported, even
        // when the shell is running and accessibility is on.
        status.sdkInt < Build.VERSION_CODES.S     -> PillTone.Neutral to R.string.pill_unsupported
        // Available needs both the running built-in shell and accessibility on. Either one alone
        // gives Needs attention.
        status.builtinShell == BuiltinShellStatus.Running && status.accessibility == AccessibilityState.On -> PillTone.Ok to R.string.pill_available
        else -> PillTone.Warn to R.string.pill_needs_attention
    }
    StatusPill(stringResource(pill.second), pill.first)
}

/**
 * Any status other than Ready, Installing or Broken reads as not prepared.
 */
internal fun sandboxValue(s: SandboxStatus): String = when (s) {
    is SandboxStatus.Ready      -> tr(R.string.sandbox_ready)
    is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
    is SandboxStatus.Broken     -> tr(R.string.pill_needs_attention)
    else                        -> tr(R.string.sandbox_not_prepared)
}

/**
 * The settings status view: a calm all-clear card, or a StateCard for the first
 * remaining problem other than a possible focus leak.
 */
@Composable
private fun StatusSummary(
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
) {
    // FocusMayLeak is never shown here. If it is the only problem, the all-clear card appears.
    val problem = check.problems.firstOrNull { it != Problem.FocusMayLeak }
    if (problem == null) {
        StateCard(
            icon = MikaIcons.check,
            title = stringResource(R.string.all_ready),
            body = stringResource(R.string.settings_all_ready_detail),
            tone = TileTone.Ok,
            modifier = Modifier.testTag("settings-status"),
        )
    } else {
        val c = StatusCopy.banner(problem)
        // A problem is shown as Bad only when it is also among the blockers. Otherwise it is a
        // warning.
        val tone = if (problem in check.blockers) TileTone.Bad else TileTone.Warn
        StateCard(
            icon = MikaIcons.exclaim,
            title = c.title,
            body = c.detail,
            tone = tone,
            modifier = Modifier.testTag("settings-status"),
            action = {
                MikaButton(
                    text = c.link,
                    onClick = remember(onProblem, problem) { { onProblem(problem) } },
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                )
            },
        )
    }
}
