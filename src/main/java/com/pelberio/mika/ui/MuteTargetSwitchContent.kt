/*
 * Wraps the mute switch as a RowScope extension that a caller invokes inside a row, and passes the
 * current value and change callback straight through.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

internal class MuteTargetSwitchContent(
    private val muteTarget: Boolean,
    private val onMuteTarget: (Boolean) -> Unit,
) {

    @Composable
    operator fun RowScope.invoke() {
        // The test tag matches the mute row's switch in DuringWorkRowsContent, so tests use one
        // name for it.
        MikaSwitch(muteTarget, onMuteTarget, modifier = Modifier.testTag("work-mute-target"))
    }
}
