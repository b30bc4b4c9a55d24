package com.pelberio.mika.ui.theme

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween

/** Animation specs; with reduced motion they jump to the end. */
object MikaMotion {
    /** Switch thumb and track: a short tween, or a snap when motion is reduced. */
    fun <T> switch(reduceMotion: Boolean): AnimationSpec<T> =
        if (reduceMotion) snap() else tween(durationMillis = 180)
}
