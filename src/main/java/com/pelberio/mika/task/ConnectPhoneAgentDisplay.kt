/*
 * Acquires the agent display through the resource scope. In a parallel run whose display another
 * run holds, it marks the second display failed, publishes a queued state, polls until the display
 * frees, then acquires once more. With a display in hand, it stores the display id and then starts
 * the dispatch and app-access coroutines in the side scope.
 */
package com.pelberio.mika.task

import android.os.RemoteException
import android.util.DisplayMetrics
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.shell.IMikaShell
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 取得代理副屏并启动其后台协程；并行运行时副屏被其他运行占着则排队，等其空出后重取。返回该副屏。
 */
internal suspend fun TaskRun.connectPhoneAgentDisplay(
    scope: ResourceScope,
    shell: IMikaShell,
    metrics: DisplayMetrics,
    side: CoroutineScope,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
    appAccess: AppAccessStore,
): AgentDisplay {
    val display =
        try {
            acquireDisplay(scope, shell, metrics)
        } catch (e: Exception) {
            // Cancellation always propagates. Only IllegalStateException and RemoteException are
            // treated as a possibly occupied display; any other exception is rethrown unchanged.
            if (e is CancellationException || (e !is IllegalStateException && e !is RemoteException)) throw e
            if (!parallel || !service.otherRunHasDisplay(this)) {
                // 非并行，或没有其他运行占着副屏：照常抛出。
                throw e
            }
            // 副屏被另一个运行占着：标记第二副屏失败、发布排队等副屏，轮询直到空出再取。
            // 从未空出就停在这等，靠取消结束。
            service.taskState.markSecondDisplayFailed()
            publish(TaskState.Held(GateReason.queued(TaskRun.WAITING_DISPLAY)))
            while (service.otherRunHasDisplay(this)) {
                // Polls once per second; delay is cancellable, so cancelling the run ends this
                // wait.
                delay(1_000)
            }
            // This retry sits outside the try, so a second failure goes straight to the caller
            // without queuing again.
            acquireDisplay(scope, shell, metrics)
        }
    _displayId.value = display.displayId
    // 副屏就绪后在旁路作用域里启动分派与应用访问两路协程。
    side.launch { runDisplayDispatch(display, dispatcher, accessGuard) }
    side.launch { runAppAccess(appAccess, dispatcher, accessGuard) }
    return display
}

private suspend fun TaskRun.acquireDisplay(
    scope: ResourceScope,
    shell: IMikaShell,
    metrics: DisplayMetrics,
): AgentDisplay =
    scope.acquire(
        Dispatchers.IO,
        displayAcquireFilter,
        displayAcquireFactory(shell, metrics, this),
    )
