package com.pelberio.mika

import android.content.Context
import com.pelberio.mika.core.trigger.ScheduleAdmin
import com.pelberio.mika.task.TriggerRuntime

/** The schedule_task tool's plans of one thread, kept by [TriggerRuntime]; a plan of another thread is not found. */
class TriggerScheduleAdmin(private val context: Context) : ScheduleAdmin {
    override fun list(threadId: String) = TriggerRuntime.list(context).filter { it.threadId == threadId }
    private fun owns(threadId: String, id: String) = list(threadId).any { it.id == id }
    override fun remove(threadId: String, id: String) = owns(threadId, id).also { if (it) TriggerRuntime.remove(context, id) }
    override fun setEnabled(threadId: String, id: String, enabled: Boolean) = owns(threadId, id) && TriggerRuntime.setEnabled(context, id, enabled)
    override fun reschedule(threadId: String, id: String, atMs: Long) = owns(threadId, id).also { if (it) TriggerRuntime.reschedule(context, id, atMs) }
    override fun runNow(threadId: String, id: String) = owns(threadId, id) && runCatching { TriggerRuntime.runNow(context, id) }.isSuccess
}
