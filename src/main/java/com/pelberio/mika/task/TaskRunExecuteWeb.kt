package com.pelberio.mika.task

import android.util.DisplayMetrics
import com.pelberio.mika.cap.web.KeptOrigin
import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.tool.ToolDispatcher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acquires the run's WebStack on the main thread (closed again when the resource scope releases it),
 * records it in [webStack], points its kept origin at this run and starts the side job that serves
 * the dispatcher. Returns the stack's screen.
 */
internal suspend fun executeWeb(
    scope: ResourceScope,
    webStack: Ref.ObjectRef<WebStack?>,
    side: CoroutineScope,
    run: TaskRun,
    metrics: DisplayMetrics,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
): WebPort {
    // Built on the main thread, and WebStack::close is registered as its release, so the resource
    // scope closes the stack when it lets go of it.
    val stack = scope.acquire(
        Dispatchers.Main,
        WebStack::close,
    ) { makeWebStack(run, metrics) }
    webStack.element = stack
    // The origin is read lazily, so it always reflects the run's current id.
    stack.keepOrigin = { KeptOrigin(run.conversationId, run.runId.value, run.goal) }
    // The stack is stored in webStack before this loop starts, so the loop and other readers see
    // it from the start; the loop is not awaited here.
    side.launch { webPreviewLoop(run, { dispatcher.element }, stack) }
    return stack.screen
}
