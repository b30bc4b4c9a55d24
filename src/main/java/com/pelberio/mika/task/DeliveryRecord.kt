/*
 * Sets the shared delivered flag from the result notification, then reports the trigger window's
 * outcome only when the run was delivered and carries a window key; a failed trigger write is
 * logged, not thrown.
 */
package com.pelberio.mika.task

import android.content.Context
import android.util.Log
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.run.DeliveryState
import kotlin.jvm.internal.Ref

/**
 * Notifies the run's result and, once it was delivered, reports the outcome to the
 * run's trigger window.
 */
internal suspend fun recordDelivery(
    delivered: Ref.BooleanRef,
    service: TaskService,
    run: TaskRun,
    end: TaskState,
    deliveryId: String,
    app: Context,
) {
    // Any state other than Delivered leaves the flag false, so the caller sees the run as
    // undelivered.
    delivered.element = service.notifyResult(run, end, deliveryId) == DeliveryState.Delivered
    if (delivered.element) {
        val key = run.triggerWindowKey
        if (key != null) try {
            // Every end other than Succeeded, Cancelled included, is reported as a failure, with
            // describe's body text as the detail.
            if (end is TaskState.Succeeded) TriggerRuntime.delivered(app, key)
            else TriggerRuntime.actionFailed(app, key, TaskService.describe(end).second)
        } catch (e: Throwable) {
            Log.w("MikaTask", "could not record trigger result", e)
        }
    }
}
