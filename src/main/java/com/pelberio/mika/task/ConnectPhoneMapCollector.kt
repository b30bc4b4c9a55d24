package com.pelberio.mika.task

import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.flow.FlowCollector

// Maps each shell value to whether a shell is connected.
internal class ConnectPhoneMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<IMikaShell?> {
    /**
     * Null emits false; every upstream value is forwarded, including repeats.
     */
    override suspend fun emit(shell: IMikaShell?) {
        collector.emit(shell != null)
    }
}
