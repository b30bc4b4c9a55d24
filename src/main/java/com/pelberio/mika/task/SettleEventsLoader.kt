package com.pelberio.mika.task

import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.record.RunStore

/**
 * Reads a finished run's events back from the run store.
 */
private class SettleEventsLoader(
    private val store: RunStore,
    private val runId: String,
) {
    /**
     * Unlike RecordedEventsLoader, read errors propagate to the caller here.
     */
    suspend operator fun invoke(): List<RunEvent> = store.events(runId)
}
