/*
 * Two rows manage pairing with the helper. Repair always calls onRepair. Unpair does not unpair
 * anything itself: it only sets confirmUnpair to true and leaves the follow-up to whatever reads
 * that state.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.components.RowChevron

@Composable
internal fun ColumnScope.PhoneOpsUnpairContent(
    onRepair: () -> Unit,
    status: SystemStatus,
    confirmUnpair: MutableState<Boolean>,
) {
    ListRow(
        icon = MikaIcons.link,
        title = PhoneSetupCopy.REPAIR,
        subtitle = PhoneSetupCopy.REPAIR_SUBTITLE,
        chevron = true,
        onClick = onRepair,
        trailing = { RowChevron() },
    )
    // 未配对时解除配对行置灰且不可点
    val paired = status.builtinShell != BuiltinShellStatus.NotPaired
    // paired is true for every status other than NotPaired, including Failed. That one flag drives
    // the title color, the tile tone and the click handler together.
    ListRow(
        icon = MikaIcons.close,
        title = PhoneSetupCopy.UNPAIR,
        subtitle = PhoneSetupCopy.UNPAIR_SUBTITLE,
        titleColor = if (paired) MikaTheme.colors.bad else MikaTheme.colors.ink3,
        tone = if (paired) TileTone.Bad else TileTone.Neutral,
        onClick = if (paired) { { confirmUnpair.value = true } } else null,
    )
}
