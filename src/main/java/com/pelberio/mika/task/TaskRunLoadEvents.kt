package com.pelberio.mika.task

import com.pelberio.mika.core.record.RunEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the recorded events of the run on the IO dispatcher; empty when there is no run id or no
 * run store.
 */
internal suspend fun loadRunEvents(
    runId: String?,
    kit: TaskRun.LearnKit,
): List<RunEvent> = withContext(Dispatchers.IO) { runId?.let { id -> kit.runStore?.events(id) }.orEmpty() }
