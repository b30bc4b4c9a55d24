package com.pelberio.mika.core.remote

/** The phone's tasks as the remote surfaces see them. */
interface RemoteTasks {
    /** @throws RemoteTaskError when the request itself is refused. */
    fun start(goal: String, conversation: String?, requestId: String?): StartOutcome
    fun get(id: String): RemoteTask?
    /** Recent tasks, newest first. */
    fun list(limit: Int): List<RemoteTask>
    /** False when the task has no open question. */
    fun answer(id: String, text: String): Boolean
    /** False when the task is gone or already ended. */
    fun cancel(id: String): Boolean
    /** The new message's id, or null when the task takes no steer now. */
    fun steer(id: String, text: String): String?
}
