package com.pelberio.mika.core.remote

/**
 * The outcome of a remote cancellation request: whether it was accepted,
 * and the task's status when known.
 */
data class RemoteCancellation(
    val taskId: String,
    val accepted: Boolean,
    val status: String? = null,
)
