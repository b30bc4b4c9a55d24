/*
 * Draws the About row's trailing content as a value text followed by a chevron, in that order.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowChevron

/** Trailing value and chevron for the About row. */
internal class SettingsContentAboutTrailing(
    private val updateVersion: String?,
    private val versionName: String,
) {
    @Composable
    operator fun RowScope.invoke() {
        // AboutCopy.settingsValue derives the text from both versions, and updateVersion may be
        // null.
        TrailingValue(AboutCopy.settingsValue(updateVersion, versionName))
        RowChevron()
    }
}
