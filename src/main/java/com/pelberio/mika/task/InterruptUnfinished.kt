package com.pelberio.mika.task

import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun

/**
 * Marks every stored run that had not ended, and is not among the [live] ones, as interrupted;
 * returns the runs so marked, as they now stand.
 */
internal fun RunStore.interruptUnfinished(live: Set<RunId> = emptySet()): List<StoredRun> =
    all().filter { it.phase != RunPhase.Ended && it.phase != RunPhase.Interrupted && it.id !in live }
        .map { it.copy(phase = RunPhase.Interrupted).also(::save) }
