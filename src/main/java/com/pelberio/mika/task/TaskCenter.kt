/*
 * Admits runs per conversation under a parallel cap, keeping running and queued runs in memory and
 * mirroring each run's phase into a RunStore. tryStart either starts a run or queues it, and
 * onEnded frees the slot and the run's app reservations, then promotes eligible queued runs.
 * markRunning, markResult and markDelivered move the stored phase through Running, Aftercare and
 * Ended. App reservations go to ResourceScheduler, which checks owner liveness against the current
 * runs. Text deferred for a busy thread waits until that conversation has no run, and takeReady
 * drains it.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.MemoryRunStore
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.takeover.TakeoverQueue
import java.util.concurrent.locks.ReentrantLock

/**
 * keyOf supplies the RunId under which every phase update is saved and looked up, so each phase
 * change depends on it staying stable for a run.
 */
class TaskCenter<R : Any>(
    private val limit: () -> ParallelLimit,
    private val conversationOf: (R) -> String,
    private val keyOf: (R) -> String,
    val store: RunStore = MemoryRunStore(),
    val resources: ResourceScheduler = ResourceScheduler(),
    private val create: (String, String) -> R,
) {
    private val running = mutableListOf<R>()
    private val queued = mutableListOf<R>()
    /**
     * Holds (threadId, text) pairs in arrival order.
     */
    private val deferred = ArrayDeque<Pair<String, String>>()

    val clipLock: ReentrantLock get() = resources.clipboard
    val takeoverQueue: TakeoverQueue get() = resources.takeoverQueue

    @Synchronized
    fun tryStart(
        conversationId: String,
        goal: String,
        queueInConversation: Boolean = false,
        channelPeer: ChannelPeer? = null,
        channelMessageId: String? = null,
    ): StartResult<R> {
        // 同一渠道消息已记录过则视为重复
        channelMessageId?.let { id ->
            if (store.all().any { it.channelMessageId == id && it.channelPeer == channelPeer }) {
                return StartResult.DuplicateChannelMessage
            }
        }
        // When the conversation is busy and queueInConversation is true, the run queues behind the
        // active one instead of running in parallel.
        val busy = byConversation(conversationId) != null
        if (busy && !queueInConversation) return StartResult.AlreadyRunningInConversation
        val run = create(conversationId, goal)
        val stored = StoredRun(
            RunId(keyOf(run)),
            conversationId,
            goal,
            RunPhase.Preparing,
            channelPeer = channelPeer,
            channelMessageId = channelMessageId,
        )
        // Example: with limit().max of 2, two runs already running and a new conversation, the run
        // is saved as Queued and gets Queued(run, 1), its 1-based position at the tail.
        return if (!busy && running.size < limit().max) {
            store.save(stored)
            running += run
            StartResult.Started(run)
        } else {
            store.save(stored.copy(phase = RunPhase.Queued))
            queued += run
            StartResult.Queued(run, queued.size)
        }
    }

    /**
     * Running runs come first, so byConversation and byKey find a running run before a queued one.
     */
    @Synchronized fun runs(): List<R> = running + queued
    @Synchronized fun running(): List<R> = running.toList()
    @Synchronized fun isQueued(run: R): Boolean = queued.any { it === run }
    @Synchronized fun queued(): List<R> = queued.toList()
    @Synchronized fun byConversation(id: String): R? = runs().find { conversationOf(it) == id }
    @Synchronized fun byKey(key: String): R? = runs().find { keyOf(it) == key }

    // 占用者是否仍活跃按调用时的 runs 现查
    @Synchronized
    fun reserve(pkg: String, owner: String, stillUsed: () -> Boolean): Boolean =
        resources.reserveApp(pkg, owner, { byKey(it) != null }, stillUsed)

    @Synchronized
    fun appFree(pkg: String, owner: String, stillUsed: () -> Boolean): Boolean =
        resources.appFree(pkg, owner, { byKey(it) != null }, stillUsed)

    // 持锁时取当前 runs 的 key 快照，之后在锁外等待应用资源
    suspend fun awaitApp(
        pkg: String,
        owner: String,
        timeoutMs: Long,
        free: suspend () -> Boolean,
    ): AppWait {
        // Keys are captured once, so runs that start or end during the wait don't change which
        // owners count as active.
        val active = synchronized(this) { runs().map(keyOf).toSet() }
        return resources.awaitApp(pkg, owner, timeoutMs, { it in active }, free)
    }

    @Synchronized
    fun cancelIfQueued(run: R): Boolean {
        if (queued.none { it === run }) return false
        // The stored phase is updated first, and a run with no store entry is still removed.
        store.get(RunId(keyOf(run)))?.let { store.save(it.copy(phase = RunPhase.Ended)) }
        return queued.removeAll { it === run }
    }

    @Synchronized
    fun onEnded(run: R): List<R> {
        // A queued run that ends is simply dropped: it held no slot, so nothing is promoted and
        // releaseOwner is not called.
        if (queued.removeAll { it === run }) return emptyList()
        running.removeAll { it === run }
        resources.releaseOwner(keyOf(run))
        val started = mutableListOf<R>()
        while (queued.isNotEmpty() && running.size < limit().max) {
            // Example: with queue [A1, A2, B1] and A running, A1 is blocked by the running A, A2
            // by the earlier A1, and B1 at index 2 is chosen.
            val index = queued.indexOfFirst { candidate ->
                val conversation = conversationOf(candidate)
                running.none { conversationOf(it) == conversation } &&
                    queued.takeWhile { it !== candidate }.none { conversationOf(it) == conversation }
            }
            // Stops when every queued conversation is blocked, even if slots remain.
            if (index < 0) break
            val next = queued.removeAt(index)
            running += next
            store.get(RunId(keyOf(next)))?.let { store.save(it.copy(phase = RunPhase.Preparing)) }
            started += next
        }
        return started
    }

    @Synchronized
    fun markRunning(run: R) {
        store.get(RunId(keyOf(run)))?.let {
            store.save(it.copy(phase = RunPhase.Running, roundInProgress = true))
        }
    }

    @Synchronized
    fun markResult(run: R, reply: String?, deliveryId: String? = null, successful: Boolean? = null) {
        store.get(RunId(keyOf(run)))?.let {
            store.save(
                it.copy(
                    phase = RunPhase.Aftercare,
                    reply = reply,
                    deliveryId = deliveryId,
                    runSucceeded = successful,
                ),
            )
        }
    }

    @Synchronized
    fun markDelivered(run: R) {
        store.get(RunId(keyOf(run)))?.let { store.save(it.copy(phase = RunPhase.Ended, roundInProgress = false)) }
    }

    @Synchronized
    fun deferOrStart(threadId: String, text: String): Boolean {
        // Returns true when the caller may start now; otherwise the text waits for takeReady.
        if (byConversation(threadId) == null) return true
        deferred += threadId to text
        return false
    }

    // 取出并移除所有目标会话已空闲的延后项
    @Synchronized
    fun takeReady(): List<Pair<String, String>> {
        // Every deferred item for an idle thread is returned, several per thread if present.
        val ready = deferred.filter { byConversation(it.first) == null }
        deferred.removeAll { byConversation(it.first) == null }
        return ready
    }
}
