/*
 * Maps a flow of optional shells to connection flags: true for each non-null shell, false for each
 * null.
 */
package com.pelberio.mika.task

import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectPhoneMap(
    private val flow: Flow<IMikaShell?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ConnectPhoneMapCollector(collector))
    }
}
