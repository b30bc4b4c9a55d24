/*
 * Renders the autonomy setting as a column row that takes its title and subtitle from AutonomyCopy
 * and has a trailing switch. Both the row and the switch report changes through onAutonomous.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch

internal class AutonomyRowContent(
    private val onAutonomous: (Boolean) -> Unit,
    private val autonomous: Boolean,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // A tap on the row sends the negated current value, so true sends false, as toggling the
        // switch would. The row passes first = true and no icon.
        ListRow(
            icon = null,
            title = AutonomyCopy.TITLE,
            subtitle = AutonomyCopy.SUBTITLE,
            first = true,
            onClick = { onAutonomous(!autonomous) },
            trailing = { MikaSwitch(autonomous, onAutonomous, modifier = Modifier.testTag("work-autonomous")) },
        )
    }
}
