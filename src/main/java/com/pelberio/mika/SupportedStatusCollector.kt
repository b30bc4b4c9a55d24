package com.pelberio.mika

import com.pelberio.mika.core.cap.sandbox.SandboxStatus

import kotlinx.coroutines.flow.FlowCollector

/** Forwards, for each sandbox status, whether the sandbox is supported. */
internal class SupportedStatusCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<SandboxStatus> {
    /**
     * Every status other than Unsupported emits true, whatever state it carries.
     */
    override suspend fun emit(value: SandboxStatus) = collector.emit(value !is SandboxStatus.Unsupported)
}
