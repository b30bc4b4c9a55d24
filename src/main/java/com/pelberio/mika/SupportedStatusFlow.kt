package com.pelberio.mika

import com.pelberio.mika.core.cap.sandbox.SandboxStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a flow of sandbox statuses to whether the sandbox is supported. */
internal class SupportedStatusFlow(private val source: Flow<SandboxStatus>) : Flow<Boolean> {
    /**
     * Each collect walks source anew; one Boolean per status, repeats not dropped.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect(SupportedStatusCollector(collector))
}
