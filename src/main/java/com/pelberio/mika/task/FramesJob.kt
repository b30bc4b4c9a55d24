/*
 * Feeds the display's frames into a FramesCollector sharing the same refs and task run, and
 * suspends until that flow completes or is cancelled.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.filterNotNull

internal class FramesJob(
    private val display: AgentDisplay,
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val taskRun: TaskRun,
    private val accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) {
    suspend fun run() {
        // Nulls are dropped here, so a null published by this pipeline only comes from a failed
        // preview check.
        display.frames.filterNotNull().collect(FramesCollector(dispatcher, taskRun, accessGuard))
    }
}
