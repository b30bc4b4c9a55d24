/*
 * Opens the drawer, jumping straight to Open under reduceMotion and animating it otherwise.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

internal suspend fun openChatDrawer(
    reduceMotion: Boolean,
    drawer: DrawerState,
) {
    if (reduceMotion) drawer.snapTo(DrawerValue.Open) else drawer.open()
}
