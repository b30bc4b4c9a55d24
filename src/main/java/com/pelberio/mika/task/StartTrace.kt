/*
 * Begins a RunTrace for a run, keyed by its runId and the optional ticket.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.trace.RunTrace
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunHandle

internal fun startTrace(traces: DetailedTraces, traceTicket: Long?, run: RunHandle): RunTrace = traces.start(traceTicket, run.runId)
