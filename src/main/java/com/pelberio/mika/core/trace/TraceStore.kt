package com.pelberio.mika.core.trace

/** Where a finished run's trace is kept. */
interface TraceStore {
    /** Takes the trace of a run that has ended. */
    fun finish(trace: RunTrace)
}
