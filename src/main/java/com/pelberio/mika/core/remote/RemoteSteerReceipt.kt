package com.pelberio.mika.core.remote

/** A steer taken by a task: the task and the id of the new message. */
data class RemoteSteerReceipt(val taskId: String, val messageId: String)
