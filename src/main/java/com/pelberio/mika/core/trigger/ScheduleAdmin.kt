package com.pelberio.mika.core.trigger

/** The schedule_task tool's way to manage the plans of one thread. Each change says whether it applied. */
interface ScheduleAdmin {
    fun list(threadId: String): List<TriggerDefinition>
    fun remove(threadId: String, id: String): Boolean
    fun setEnabled(threadId: String, id: String, enabled: Boolean): Boolean
    fun reschedule(threadId: String, id: String, atMs: Long): Boolean
    fun runNow(threadId: String, id: String): Boolean
}
