package com.pelberio.mika.capsule

import com.pelberio.mika.task.TaskRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn

/**
 * Shows the task's frames on the pill. [flowOn] moves everything upstream of it, the dedup
 * included, onto the default dispatcher.
 */
class PreviewWatcher(
    private val task: TaskRun,
    private val controller: CapsuleController,
) {
    suspend fun CoroutineScope.watch() {
        launch {
            // A separate coroutine clears the preview on null, because filterNotNull below drops
            // nulls.
            task.frames.collect { frame -> if (frame == null) controller.preview = null }
        }
        // The collect below stays on the caller's dispatcher; only upstream work moves to Default.
        task.frames.filterNotNull().previewFrames(sameFrame = ::sameFrame)
            .flowOn(Dispatchers.Default)
            .collect { bitmap ->
                // Drop the frame if the run has cleared its frames in the meantime.
                controller.preview = if (task.frames.value != null) bitmap else null
            }
    }
}
