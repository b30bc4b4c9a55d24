/*
 * Reacts to each access-state emission by clearing the task's published frame when the preview
 * check fails. The emitted state is unused, and the dispatcher and guard refs are read fresh on
 * every emission.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Clears the mirrored frame whenever an access change disallows the preview.
internal class AccessStateCollector(
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val taskRun: TaskRun,
    private val accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) : FlowCollector<AppAccessState> {
    override suspend fun emit(state: AppAccessState) {
        // A "web" surface returns early and leaves the frame alone; a null dispatcher gives a null
        // surface, which falls through to the check.
        dispatcher.element?.surface.takeIf { value -> value == "web" }?.let {
            return
        }
        if (!executePreviewAllowed(accessGuard)) {
            taskRun._frames.value = null
        }
    }
}
