/*
 * Polls every 500 ms and never returns, publishing the web preview state into the run's frame and
 * open flows until the calling coroutine is cancelled.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun webPreviewLoop(run: TaskRun, dispatcher: () -> ToolDispatcher?, stack: WebStack) {
    var last: String? = null
    delay(500)
    while (true) {
        // Read on every pass; the dispatcher may be set after the loop starts.
        val surface = dispatcher()?.surface
        // A changed surface drops the old frame, so it is never shown under the new surface.
        if (surface != last) { run._frames.value = null; last = surface }
        val show = WebPreview.of(surface == "web", stack.hasVisibleTab, stack.handedOver || stack.onBorrowedTab)
        when (show) {
            // A null frame keeps the previously published one.
            WebPreview.Frames -> withContext(Dispatchers.IO) { webFrame(stack) }?.let { run._frames.value = it }
            WebPreview.Hidden, WebPreview.NoPage -> run._frames.value = null
            WebPreview.Off -> Unit
        }
        run._webOpen.value = show.open
        delay(500)
    }
}
