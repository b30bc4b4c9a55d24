package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

/**
 * A scheduled task: run [goal] in thread [threadId] at [nextAtMs], again every [intervalMs] or at
 * the local clock time [calendarTime] in [calendarZone] (on [calendarDays] only, when given).
 * With [conditionGoal] a read-only check runs first and the goal runs when it turns true;
 * [reminderText] is delivered as it is without running the model; [idleOnly] waits until no task runs.
 */
@Serializable
data class TriggerDefinition(
    val id: String,
    val threadId: String,
    val goal: String,
    val nextAtMs: Long,
    val intervalMs: Long? = null,
    val conditionGoal: String? = null,
    val enabled: Boolean = true,
    val idleOnly: Boolean = false,
    val reminderText: String? = null,
    val calendarTime: String? = null,
    val calendarZone: String? = null,
    val calendarDays: List<Int> = emptyList(),
    val lastConditionMet: Boolean? = null,
    val kind: TriggerKind = TriggerKind.Plan,
)
