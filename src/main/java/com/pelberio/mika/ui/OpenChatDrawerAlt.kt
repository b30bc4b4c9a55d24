/*
 * Suspends until the drawer is open: snapTo skips the animation under reduceMotion, while open()
 * animates it.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

internal suspend fun openChatDrawerAlt(
    reduceMotion: Boolean,
    drawer: DrawerState,
) {
    if (reduceMotion) drawer.snapTo(DrawerValue.Open) else drawer.open()
}
