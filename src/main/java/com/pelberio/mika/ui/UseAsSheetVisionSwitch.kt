/*
 * Renders a switch, inside a row, that shows whether the model sees images and passes each change
 * straight to the given callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

class UseAsSheetVisionSwitch(
    private val sees: Boolean,
    private val onVision: (Boolean) -> Unit,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The tag lets UI tests locate this switch.
        MikaSwitch(
            checked = sees,
            onCheckedChange = onVision,
            modifier = Modifier.testTag("model-sees-images"),
        )
    }
}
