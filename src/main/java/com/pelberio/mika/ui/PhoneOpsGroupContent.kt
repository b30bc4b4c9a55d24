/*
 * Builds three settings rows for phone operations: accessibility, the built-in shell helper, and
 * the system version. Each row takes its text and color tone from SystemStatus. The problems in
 * check decide which rows forward a click to onProblem. The helper row and the "too old" state
 * share the same SDK 31 threshold, so on older systems the helper row is left out and the version
 * row reports the problem instead.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.R
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.components.RowChevron

// 无障碍、手机助手与系统版本三行；有问题的行点开后交给 onProblem
@Composable
internal fun ColumnScope.PhoneOpsGroupContent(
    status: SystemStatus,
    check: Prerequisites.Check,
    onProblem: (Problem) -> Unit,
    androidRelease: String,
) {
    // accessibilityValue returns a text and tone pair, and the tone is turned into a color in the
    // trailing slot.
    val (a11yText, a11yTone) = StatusCopy.accessibilityValue(status.accessibility)
    // onClick uses the first Accessibility problem in check, wrapped in a lambda. If there is
    // none, onClick is null.
    ListRow(
        icon = MikaIcons.hand,
        title = stringResource(R.string.settings_a11y),
        subtitle = stringResource(R.string.settings_a11y_sub),
        chevron = true,
        onClick = check.problems.firstOrNull { it is Problem.Accessibility }
            ?.let { p -> { onProblem(p) } },
        trailing = {
            Text(a11yText, color = a11yTone.color())
            RowChevron()
        },
    )
    // Android 12 起才有无线调试
    if (status.sdkInt >= 31) {
        val helper = status.builtinShell
        // hText and hTone are derived from the current helper status in the same way as the
        // accessibility pair.
        val (hText, hTone) = PhoneSetupCopy.statusValue(helper)
        // reconnect controls both the subtitle choice and whether the reconnect badge is drawn.
        val reconnect = PhoneSetupCopy.canReconnect(helper)
        // Unlike the other rows, this onClick is never null, and it passes the helper snapshot
        // read above.
        ListRow(
            icon = MikaIcons.link,
            title = PhoneSetupCopy.ROW_TITLE,
            subtitle = if (reconnect && helper is BuiltinShellStatus.Failed) {
                // helper is a local val, so the is-check smart-casts it and reason can be read.
                // Only a Failed status that can reconnect shows its failure title.
                PhoneSetupCopy.failure(helper.reason).title
            } else {
                // In every other case, the subtitle combines the helper state with the USB
                // debugging flag.
                PhoneSetupCopy.statusLine(helper, status.usbDebugging)
            },
            onClick = { onProblem(Problem.PhoneHelper(helper)) },
            trailing = {
                if (reconnect) {
                    // The 999.dp corner radius is larger than the badge height, which gives it
                    // fully rounded ends.
                    Text(
                        PhoneSetupCopy.RECONNECT,
                        color = MikaTheme.colors.ink3,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .background(MikaTheme.colors.surface, RoundedCornerShape(999.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(hText, color = hTone.color())
                RowChevron()
            },
        )
    }
    // For example, sdkInt 30 makes tooOld true, and the helper row above is not built.
    val tooOld = status.sdkInt < 31
    // This is a membership test on the problems list, not a check of the first problem.
    val focusWarning = Problem.FocusMayLeak in check.problems
    ListRow(
        icon = MikaIcons.phone,
        title = stringResource(R.string.settings_system_version),
        subtitle = if (focusWarning) {
            stringResource(R.string.settings_android_focus, androidRelease)
        } else {
            stringResource(R.string.settings_android, androidRelease)
        },
        onClick = if (tooOld) {
            { onProblem(Problem.SystemTooOld) }
        } else if (focusWarning) {
            { onProblem(Problem.FocusMayLeak) }
        } else {
            // tooOld is checked before focusWarning. With sdkInt 30 and FocusMayLeak both present,
            // the subtitle uses the focus text, but a click sends SystemTooOld. With neither
            // condition, the row gets no handler.
            null
        },
        trailing = {
            if (tooOld) {
                Text(stringResource(R.string.force_cannot), color = MikaTheme.colors.bad)
                RowChevron()
            } else if (focusWarning) {
                // When neither condition holds, the trailing slot stays empty.
                Text(stringResource(R.string.force_work), color = MikaTheme.colors.warn)
                RowChevron()
            }
        },
    )
}
