/*
 * Lists every CapsuleMode entry as a radio row in enum declaration order. The entry equal to mode
 * is marked selected, and a tap reports that entry through onMode.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.ui.components.RadioRow

internal class CapsuleModeRadioContent(
    private val mode: CapsuleMode,
    private val onMode: (CapsuleMode) -> Unit,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // Only index 0 passes first = true. Each label and detail comes from CapsuleSettingsCopy
        // for that mode.
        CapsuleMode.entries.forEachIndexed { i, m ->
            RadioRow(
                title = CapsuleSettingsCopy.label(m),
                selected = m == mode,
                onClick = { onMode(m) },
                subtitle = CapsuleSettingsCopy.detail(m),
                first = i == 0,
            )
        }
    }
}
