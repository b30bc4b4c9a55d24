package com.pelberio.mika.core.remote

import com.pelberio.mika.core.agent.TaskState
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * The one service behind the REST and MCP surfaces: checks the arguments, then starts, reads,
 * waits on, answers, steers and cancels tasks through [tasks]. A wait polls every [pollMs] until
 * the task's status word changes or the timeout runs out. Confirmations and takeovers are never
 * answered remotely.
 */
class RemoteTaskService(
    private val tasks: RemoteTasks,
    private val pollMs: Long = 250L,
) {
    fun list(limit: Int): List<RemoteTask> {
        if (limit !in 1..MAX_LIST) invalid("limit must be between 1 and $MAX_LIST")
        return tasks.list(limit)
    }

    fun start(goal: String, conversation: String?, requestId: String?): RemoteTask {
        val g = goal.trim()
        if (g.isEmpty() || g.length > MAX_GOAL) invalid("goal must be 1-$MAX_GOAL characters")
        if (conversation != null && !isConversation(conversation)) throw RemoteTaskError.BadConversation()
        if (requestId != null && !REQUEST_ID.matches(requestId)) {
            invalid("request_id must be 1-128 letters, digits, '-', '_' or '.'")
        }
        return when (val out = tasks.start(g, conversation, requestId)) {
            is StartOutcome.Started -> out.task
            is StartOutcome.Refused -> throw RemoteTaskError.General(RemoteTaskError.Code.UNAVAILABLE, out.message)
        }
    }

    fun get(id: String): RemoteTask = tasks.get(id) ?: throw RemoteTaskError.NoSuchTask(id)

    suspend fun wait(id: String, timeoutS: Int): RemoteWait {
        if (timeoutS !in 0..MAX_WAIT_S) invalid("timeout_s must be between 0 and $MAX_WAIT_S")
        val first = get(id)
        val status = RemoteStatus.of(first.state)
        if (RemoteStatus.finished(status) || timeoutS == 0) return RemoteWait(first, false)
        val until = System.nanoTime() + timeoutS * 1_000_000_000L
        var last = first
        while (System.nanoTime() < until) {
            delay(pollMs)
            last = get(id)
            if (RemoteStatus.of(last.state) != status) return RemoteWait(last, true)
        }
        return RemoteWait(last, false)
    }

    fun answer(id: String, text: String): String {
        if (text.isBlank() || text.length > MAX_ANSWER) invalid("text must be 1-$MAX_ANSWER characters")
        val task = get(id)
        when (task.state) {
            is TaskState.WaitingInput -> Unit
            is TaskState.WaitingConfirmation, is TaskState.WaitingTakeover -> throw RemoteTaskError.NeedsPhone()
            else -> throw RemoteTaskError.QuestionClosed()
        }
        if (!tasks.answer(id, text)) throw RemoteTaskError.QuestionClosed()
        return task.id
    }

    fun steer(id: String, text: String): RemoteSteerReceipt {
        if (text.isBlank() || text.length > MAX_STEER) invalid("text must be 1-$MAX_STEER characters")
        val task = get(id)
        if (task.state is TaskState.Terminal) throw RemoteTaskError.General(RemoteTaskError.Code.CONFLICT, "The task has ended; start a new one.")
        val messageId = tasks.steer(id, text)
            ?: throw RemoteTaskError.General(RemoteTaskError.Code.CONFLICT, "The task takes no instructions right now; check its status.")
        return RemoteSteerReceipt(task.id, messageId)
    }

    fun cancel(id: String): RemoteCancellation {
        val task = get(id)
        if (task.state is TaskState.Terminal) return RemoteCancellation(task.id, false, RemoteStatus.of(task.state))
        val accepted = tasks.cancel(id)
        return RemoteCancellation(task.id, accepted, if (accepted) null else tasks.get(id)?.let { RemoteStatus.of(it.state) })
    }

    private fun invalid(message: String): Nothing =
        throw RemoteTaskError.General(RemoteTaskError.Code.INVALID_ARGUMENT, message)

    companion object {
        const val MAX_LIST = 50
        const val MAX_WAIT_S = 50
        const val MAX_GOAL = 4000
        const val MAX_ANSWER = 2000
        const val MAX_STEER = 4000
        private const val PREFIX = "mcp-"
        private val REQUEST_ID = Regex("[A-Za-z0-9._-]{1,128}")
        private val CONVERSATION = Regex("mcp-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

        /** A fresh conversation id: mcp-<uuid>. */
        fun newConversation(): String = PREFIX + UUID.randomUUID().toString()

        fun isConversation(id: String): Boolean = CONVERSATION.matches(id)
    }
}
