package com.pelberio.mika.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/**
 * Aborts the hold when the host stops or the effect leaves composition.
 */
internal class VoiceHoldAbortOnStop(
    private val scope: LifecycleStartStopEffectScope,
    private val vh: VoiceHold,
) : LifecycleStopOrDisposeEffectResult {
    /**
     * Runs on both stop and dispose, so leaving the screen tears the live session down.
     */
    override fun runStopOrDisposeEffect() = vh.abort()
}
