package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState

/**
 * A task's remote-facing facts: the stable identity captured at creation
 * and the live [TaskState].
 */
data class RemoteTask(
    val id: String,
    val conversation: String,
    val goal: String,
    val createdAtMs: Long,
    val state: TaskState?,
    val steers: List<RemoteSteer> = emptyList(),
)
