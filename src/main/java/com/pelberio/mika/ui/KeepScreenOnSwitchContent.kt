/*
 * Wraps the keep-screen-on switch as a RowScope extension that a caller invokes inside a row, and
 * passes the current value and change callback straight through.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

internal class KeepScreenOnSwitchContent(
    private val keepScreenOn: Boolean,
    private val onKeepScreenOn: (Boolean) -> Unit,
) {

    @Composable
    operator fun RowScope.invoke() {
        // The test tag matches the trailing switch in DuringWorkRowsContent, so tests find it by
        // one name.
        MikaSwitch(keepScreenOn, onKeepScreenOn, modifier = Modifier.testTag("work-keep-screen-on"))
    }
}
