/*
 * Binds store.finish as a function, so callers finish traces without the store.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.trace.RunTrace
import com.pelberio.mika.core.trace.TraceStore

internal fun traceFinisher(store: TraceStore): (RunTrace) -> Unit = store::finish
