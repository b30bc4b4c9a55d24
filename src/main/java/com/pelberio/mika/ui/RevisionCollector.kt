/*
 * Counts the flow's emissions in a Compose int state and ignores each emitted string, so readers
 * of revision see every new emission as a change.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

internal class RevisionCollector(
    private val revision: MutableIntState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        revision.intValue = revision.intValue + 1
    }
}
