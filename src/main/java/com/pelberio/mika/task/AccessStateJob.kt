/*
 * Connects the access store to an AccessStateCollector that shares the given refs and task run.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.settings.AppAccessStore
import kotlin.jvm.internal.Ref

internal class AccessStateJob(
    private val appAccess: AppAccessStore,
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val taskRun: TaskRun,
    private val accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) {
    suspend fun run() {
        // Suspends until the state flow completes or the coroutine is cancelled.
        appAccess.state.collect(AccessStateCollector(dispatcher, taskRun, accessGuard))
    }
}
