package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Collector for the foreground-app flow followed while the task runs. */
internal class WatchTargetCollector(
    private val run: TaskRun,
    private val side: TaskRun.PhoneSide,
) : FlowCollector<AndroidScreen.TargetApp> {
    /**
     * Emits run one at a time, so the 300 ms delay also holds off the next change.
     */
    override suspend fun emit(value: AndroidScreen.TargetApp) {
        // Report the opened app to the audio side unless a takeover holds the phone.
        if (run.handoverRef?.handedOver != true) {
            // A null handoverRef counts as not handed over, so reporting goes ahead.
            side.audio.opened(value.packageName, run.copyUser(value.userId))
        }
        // Pause briefly after each foreground change.
        delay(300)
    }
}
