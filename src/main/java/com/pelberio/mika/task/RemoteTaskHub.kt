/*
 * Tracks tasks started from outside the app over MCP by pairing a stored receipt with the
 * in-memory TaskRun that executes it. Both submit and start go through launch, which reuses a
 * matching receipt or inserts a new one before asking TaskService to start the run. A failed start
 * is recorded as a Failed receipt. Reads through get and list merge the receipt with the live
 * run's state, and they first retry any result whose save failed earlier. ended commits the final
 * outcome, keeps it in memory if SQLite throws, and closes the run's event bus.
 */
package com.pelberio.mika.task

import android.content.Context
import android.database.sqlite.SQLiteException
import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.mcp.McpTaskHost
import com.pelberio.mika.core.mcp.McpTaskLink
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.remote.RemoteSteer
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.remote.StartOutcome
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunEventBus
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunSpec
import java.util.UUID

/** Coordinates external MCP tasks. */
internal class RemoteTaskHub(
    private val context: Context,
    private val runs: () -> List<TaskRun> = { (context.applicationContext as MikaApp).taskState.runs.value },
    private val clock: () -> Long = System::currentTimeMillis,
) : McpTaskHost, RemoteTasks {
    // Lazy, so the receipt store is only created on first use.
    private val receipts by lazy { RemoteTaskReceipts(context) }
    // Created by submit and dropped by ended or by a failed launch, so attach only finds buses for
    // runs still in flight.
    private val buses = HashMap<RunId, RunEventBus>()
    // Terminal results whose receipts.finish threw SQLiteException, keyed by task id, waiting for
    // current or ended to retry the write.
    private val unsaved = LinkedHashMap<String, Pair<TaskState.Terminal, List<RemoteSteer>>>()

    @Synchronized override fun submit(spec: RunSpec): McpTaskLink {
        require(spec.provenance.origin == RunOrigin.Mcp)
        // A threadId that isConversation rejects becomes null, so launch creates a fresh
        // conversation instead.
        val conversation = spec.threadId?.takeIf(RemoteTaskService::isConversation)
        val bus = buses.getOrPut(spec.id) { RunEventBus() }
        // Dropping the bus on failure keeps a refused submit from leaving an orphaned entry
        // behind.
        try { launch(spec.id.value, spec.goal, conversation, spec.provenance.attendance) } catch (e: Exception) { buses.remove(spec.id); throw e }
        return McpTaskLink(spec.id, bus, cancel = { cancel(spec.id.value) })
    }

    // Without a requestId a random id is used, so a repeated call cannot match an earlier receipt.
    // RemoteTaskError passes through unchanged, and any other exception becomes Refused.
    override fun start(goal: String, conversation: String?, requestId: String?): StartOutcome = try {
        StartOutcome.Started(launch(requestId ?: UUID.randomUUID().toString(), goal, conversation, Attendance.Reachable))
    } catch (e: RemoteTaskError) { throw e } catch (e: Exception) {
        Log.w(TAG, "could not start remote task", e)
        StartOutcome.Refused("Mika could not start the task on the phone. Check its status before trying again.")
    }

    @Synchronized private fun launch(id: String, goal: String, conversation: String?, attendance: Attendance): RemoteTask {
        // A matching receipt means the task already exists, so its current view is returned and
        // nothing is started twice.
        receipts.find(id, goal, conversation)?.let { return current(it) }
        val task = RemoteTask(id, conversation ?: RemoteTaskService.newConversation(), goal, clock(), null)
        // The flag is true only when the conversation was created here rather than supplied.
        receipts.insert(task, conversation == null)
        try { TaskService.startMcp(context, goal, task.conversation, id, attendance) } catch (e: Exception) {
            // Marks the receipt failed before rethrowing, so later reads report a failure instead
            // of a task that never appears.
            receipts.finish(id, TaskState.Failed("Mika could not start the task on the phone.", FailKind.Environment), emptyList())
            throw e
        }
        return task
    }

    /** Claims the start of a remote task; if storage fails, the task is ended as failed. */
    fun claimStart(id: String): Boolean = try { receipts.claimStart(id) } catch (e: SQLiteException) {
        Log.e(TAG, "Could not claim remote task", e)
        // Goes through ended so the failure is stored and the run's bus is closed.
        ended(id, TaskState.Failed("Mika could not record this task's start. Check phone storage.", FailKind.Environment), emptyList())
        false
    }

    // The ids are gathered before receipts.forget, because find can no longer resolve their
    // conversation afterwards.
    @Synchronized fun forget(conversation: String) { val ids = unsaved.keys.filter { receipts.find(it)?.conversation == conversation }; receipts.forget(conversation); ids.forEach(unsaved::remove) }

    @Synchronized override operator fun get(id: String): RemoteTask? = receipts.find(id)?.let(::current)

    @Synchronized override fun list(limit: Int): List<RemoteTask> = receipts.recent(limit).map(::current)

    override fun answer(id: String, text: String): Boolean { val run = live(id) ?: return false; if (run.state.value !is TaskState.WaitingInput) return false; run.answer(text) {}; return true }

    override fun cancel(id: String): Boolean { val receipt = get(id) ?: return false; if (receipt.state is TaskState.Terminal || live(id) == null) return false; TaskService.cancelMcp(context, id); return true }

    override fun steer(id: String, text: String): String? = if (get(id)?.state !is TaskState.Running) null else live(id)?.steerRemote(text)

    private fun live(id: String) = runs().firstOrNull { it.mcpExternalId == id }
    private fun current(task: RemoteTask): RemoteTask {
        // A pending unsaved result outranks everything else. If the retried write fails, callers
        // get UNAVAILABLE; if it succeeds, the saved receipt is reread.
        unsaved[task.id]?.let { (end, steers) ->
            try { receipts.finish(task.id, end, steers) } catch (_: SQLiteException) { throw RemoteTaskError.General(RemoteTaskError.Code.UNAVAILABLE, "The task result could not be saved. Check phone storage and query this ID again.") }
            unsaved.remove(task.id); return checkNotNull(receipts.find(task.id))
        }
        // A stored state means the receipt is already final.
        if (task.state != null) return task
        val run = live(task.id)
        // With no run and an age over LOST_MS, the task is failed only while still unclaimed. For
        // example, a task created at 0 and read at 121000 with no run is failed. If finish returns
        // false because it was claimed, the live view is used.
        if (run == null && clock() - task.createdAtMs > LOST_MS) { val lost = TaskState.Failed("The task never started on the phone.", FailKind.Environment); if (receipts.finish(task.id, lost, emptyList(), onlyUnclaimed = true)) return task.copy(state = lost) }
        val state = run?.state?.value
        // A terminal run whose receipt has no state yet is shown as Running until ended commits
        // the result.
        return task.copy(state = if (state is TaskState.Terminal) TaskState.Running(0, "Finishing the task.") else state, steers = run?.let { remoteSteers(it.steers.value) } ?: emptyList())
    }

    @Synchronized fun attach(id: String, source: RunEventBus): AutoCloseable? = buses[RunId(id)]?.let { source.subscribe(it) }
    @Synchronized fun ended(id: String, end: TaskState, steers: List<SteerNote>) {
        require(end is TaskState.Terminal)
        // An earlier unsaved result wins over the new end, so the first outcome is the one stored.
        val result = unsaved[id] ?: (end to remoteSteers(steers, overflowed = true))
        try { receipts.finish(id, result.first, result.second); unsaved.remove(id) } catch (e: SQLiteException) { unsaved[id] = result; Log.e(TAG, "Could not commit remote task result", e) }
        // The bus is removed and sends one final State event naming the end's class.
        buses.remove(RunId(id))?.event(RunEvent.State(clock(), "mcp_task_ended", end::class.simpleName ?: ""))
    }

    private companion object {
        /**
         * Two minutes.
         */
        const val LOST_MS = 120_000L
        const val TAG = "MikaMcp"
    }
}
