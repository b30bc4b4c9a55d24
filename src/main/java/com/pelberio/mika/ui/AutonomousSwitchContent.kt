/*
 * Wraps the autonomy switch as a RowScope extension that a caller invokes like a function inside a
 * row, and passes the current value and change callback straight to the switch.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

internal class AutonomousSwitchContent(
    private val autonomous: Boolean,
    private val onAutonomous: (Boolean) -> Unit,
) {

    @Composable
    operator fun RowScope.invoke() {
        // The test tag is the same one AutonomyRowContent uses, so tests find either switch by one
        // name.
        MikaSwitch(autonomous, onAutonomous, modifier = Modifier.testTag("work-autonomous"))
    }
}
