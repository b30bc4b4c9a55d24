/*
 * Runs child agent loops in-process and records each child's lifecycle in a ChildRunStore. spawn
 * registers the loop under its parent in a shared map, saves a Running record, runs the loop, then
 * finish turns the final TaskState into a stored preview and a ChildResult. A cancellation during
 * either stage saves an Interrupted record and is then rethrown. cancelAll reads the same map to
 * cancel the children still registered.
 */
package com.pelberio.mika.core.child

import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunSpec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Runs child runs in-process: builds a child AgentLoop from the RunSpec,
 * collects one final result, stores a preview of it bounded to
 * [MAX_RESULT_CHARS] chars, and persists the outcome. If the parent's owner is
 * no longer alive, the status persists as Unknown.
 */
class ChildAgentRunner(
    private val create: (RunSpec) -> AgentLoop,
    private val store: ChildRunStore,
    /** True while the owner of the given parent run is still alive. */
    private val ownerAlive: (RunId) -> Boolean = { true },
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ChildRunHost {
    // Children grouped by parent id; every access locks this map, so spawn, unregister and
    // cancelAll share one lock.
    private val active = HashMap<RunId, MutableSet<AgentLoop>>()

    override suspend fun spawn(spec: RunSpec, format: String): ChildResult {
        val parent = spec.parent
        // A spec that is not a Child origin or has no parent fails here, before anything is
        // registered or saved.
        require(parent != null && spec.provenance.origin == RunOrigin.Child)
        val loop = create(spec)
        // Registering before the run lets cancelAll reach the loop for its whole run.
        synchronized(active) { active.getOrPut(parent) { mutableSetOf() }.add(loop) }
        store.save(ChildRecord(spec.id.value, parent.value, ChildPhase.Running, null, clock()))
        try {
            val end = try {
                loop.run(spec, RunInbox())
            } catch (cancelled: CancellationException) {
                // Record the interruption before the cancellation propagates.
                recordInterrupted(spec, parent)
                throw cancelled
            }
            return try {
                finish(spec, parent, end, format)
            } catch (cancelled: CancellationException) {
                recordInterrupted(spec, parent)
                throw cancelled
            }
        } finally {
            // In finally so the loop leaves the map on success, failure or cancellation.
            unregister(parent, loop)
        }
    }

    /** Cancels every active child of [parent]. */
    fun cancelAll(parent: RunId) {
        // Copies the set under the lock and cancels outside it, so cancel runs without holding the
        // lock.
        val snapshot = synchronized(active) { active[parent]?.toList() }.orEmpty()
        snapshot.forEach { it.cancel() }
    }

    private suspend fun recordInterrupted(spec: RunSpec, parent: RunId) {
        // NonCancellable lets the save finish although the caller is already cancelled.
        withContext(NonCancellable) {
            store.save(
                ChildRecord(
                    spec.id.value,
                    parent.value,
                    ChildPhase.Interrupted,
                    INTERRUPTED,
                    clock(),
                ),
            )
        }
    }

    private fun finish(spec: RunSpec, parent: RunId, end: TaskState, format: String): ChildResult {
        val body = when (end) {
            is TaskState.Succeeded -> end.answer
            is TaskState.Failed -> end.reason
            TaskState.Cancelled -> INTERRUPTED
            else -> "no result"
        }
        // Failed runs count as Completed; only Cancelled becomes Interrupted.
        val outcome = if (end == TaskState.Cancelled) ChildPhase.Interrupted else ChildPhase.Completed
        var text = body
        if (format == "json") {
            // Checks only that the text parses as JSON.
            val parses = runCatching { Json.parseToJsonElement(text) }.isSuccess
            if (!parses) text = "$text\n(the child run's JSON did not pass validation; the original text is kept)"
        }
        // Only the stored preview is cut: a 5000-char answer is saved as 4000 chars but returned
        // whole.
        val preview = text.take(MAX_RESULT_CHARS)
        store.save(ChildRecord(spec.id.value, parent.value, outcome, preview, clock()))
        // Checked after the outcome is saved, so a dead owner adds a later Unknown record.
        return if (ownerAlive(parent)) {
            ChildResult(spec.id, outcome, text, null)
        } else {
            // The parent's owner is gone: the status persists as Unknown.
            store.save(ChildRecord(spec.id.value, parent.value, ChildPhase.Unknown, preview, clock()))
            ChildResult(spec.id, ChildPhase.Unknown, text, null)
        }
    }

    private fun unregister(parent: RunId, loop: AgentLoop) {
        synchronized(active) {
            active[parent]?.remove(loop)
            // Removes emptied sets so only parents with active children stay in the map.
            if (active[parent]?.isEmpty() == true) active.remove(parent)
        }
    }

    companion object {
        const val MAX_RESULT_CHARS = 4000
        private const val INTERRUPTED = "interrupted"
    }
}
