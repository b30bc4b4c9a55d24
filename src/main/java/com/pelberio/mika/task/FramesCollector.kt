package com.pelberio.mika.task

import android.graphics.Bitmap
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Mirrors display frames unless the web surface is active; frames are hidden when preview isn't allowed.
internal class FramesCollector(
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val taskRun: TaskRun,
    private val accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) : FlowCollector<Bitmap> {
    override suspend fun emit(bitmap: Bitmap) {
        // While the web surface is active, the frame is dropped and the previous value stays.
        dispatcher.element?.surface.takeIf { value -> value == "web" }?.let {
            return
        }
        // Access is rechecked on every frame.
        taskRun._frames.value = bitmap.takeIf { executePreviewAllowed(accessGuard) }
    }
}
