/*
 * Fills the trailing slot of a settings row with the label for the current capsule mode, then a
 * chevron.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.RowValue

@Composable
internal fun RowScope.CapsuleRowValue(
    capsuleMode: CapsuleMode,
) {
    RowValue(CapsuleSettingsCopy.label(capsuleMode))
    RowChevron()
}
