package com.pelberio.mika.task

/**
 * False when the phone side, screen target or value is missing, or taskId is negative.
 */
internal suspend fun taskGate(phone: TaskRun.PhoneSide?): Boolean { phone?.screen?.target?.value?.let { if (it.taskId >= 0) { return TaskRun.executeMoveBackToAgent(phone, it.taskId) } }; return false }
