package com.pelberio.mika.task

import com.pelberio.mika.core.record.RunEvent
import kotlin.collections.AbstractList

/** A read-only view of the first [count] entries of the run's activity log; each read locks the log. */
internal class TaskRunLogView(
    private val count: Int,
    private val run: TaskRun,
) : AbstractList<RunEvent.Activity>() {
    /**
     * Fixed when the view is made, so entries added to the log later stay outside this view.
     */
    override val size: Int get() = count

    override fun get(index: Int): RunEvent.Activity = synchronized(run.activityLog) { run.activityLog[index] }
}
