package com.pelberio.mika.task

/** Follows the phone's foreground apps while the task runs. */
internal class WatchTargetAction(
    private val side: TaskRun.PhoneSide,
    private val run: TaskRun,
) {
    suspend operator fun invoke() {
        // Suspends until the flow completes or this coroutine is cancelled.
        side.screen.foregroundApps().collect(WatchTargetCollector(run, side))
    }
}
