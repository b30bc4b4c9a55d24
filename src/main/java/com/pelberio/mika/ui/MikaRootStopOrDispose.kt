/*
 * Supplies a lifecycle stop-or-dispose result whose stop step does nothing, so a stop or a leave
 * from composition releases nothing.
 */
package com.pelberio.mika.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

class MikaRootStopOrDispose(private val scope: LifecycleStartStopEffectScope) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        // Nothing to release when the lifecycle stops.
    }
}
