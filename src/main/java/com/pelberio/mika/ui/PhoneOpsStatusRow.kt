/*
 * Maps two flags to a single status value on the right of a row.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

// 行右侧：系统版本过低 → 不支持；有提醒 → 可用；否则 → 满足条件。
@Composable
internal fun RowScope.PhoneOpsStatusRow(tooOld: Boolean, focusWarning: Boolean) {
    // The order of the branches matters: tooOld wins over focusWarning, so when both are true the
    // row still shows unsupported in Bad tone.
    when {
        tooOld -> RowValue(stringResource(R.string.pill_unsupported), ValueTone.Bad)
        focusWarning -> RowValue(stringResource(R.string.pill_available), ValueTone.Plain)
        else -> RowValue(stringResource(R.string.settings_meets), ValueTone.Ok)
    }
}
