package com.pelberio.mika.task

import com.pelberio.mika.core.record.RunEvent

/**
 * The finished run's events from the run log. Null when there's no run id, no kit,
 * no run store, or the log can't be read.
 */
private class RecordedEventsLoader(
    private val runId: String?,
    private val kit: TaskRun.LearnKit?,
) {
    suspend operator fun invoke(): List<RunEvent>? {
        val id = runId ?: return null
        // Read errors also become null, so callers can't tell them from a missing store.
        return runCatching { kit?.runStore?.events(id) }.getOrNull()
    }
}
