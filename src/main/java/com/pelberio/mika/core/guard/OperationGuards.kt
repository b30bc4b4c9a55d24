package com.pelberio.mika.core.guard

import kotlinx.serialization.json.JsonObject

/**
 * Watches a run's screen actions for loops: the same action again and again with no effect, frames
 * that stop changing, reads of a page that does not change, and failures in a row. Each finding is a
 * [GuardVerdict] for the model; a finding past its hard limit also sets [stop], which ends the run.
 */
class OperationGuards(
    private val repeatWarn: Int = 3,
    private val repeatStop: Int = 6,
    private val failureStop: Int = 5,
    private val stillWarn: Int = 3,
    private val stillStop: Int = 8,
    private val readWarn: Int = 2,
    private val readStop: Int = 6,
) {
    /** The verdict that stopped the run, once one has. */
    @Volatile var stop: GuardVerdict? = null
        private set

    /** Goes up whenever the run is seen to make progress (a new frame, a new page). */
    @Volatile var progressVersion: Long = 0L
        private set

    private val shared = GuardScope(true)
    private var lastAction: String? = null
    private var sameAction = 0
    private var failures = 0
    private var lastFrame: String? = null
    private var stillFrames = 0
    private var stale = 0
    private var wrote = false

    /** Evidence before [name] runs with [args]; a diagnostic call is never counted as a repeat. */
    @Synchronized
    fun beforeAction(name: String, args: JsonObject, diagnostic: Boolean, scope: GuardScope? = null): List<GuardVerdict> {
        if (diagnostic) return emptyList()
        val key = name + JsonObject(args - "reason")
        sameAction = if (key == lastAction) sameAction + 1 else 1
        lastAction = key
        val repeats = sameAction - 1
        return when {
            repeats >= repeatStop -> listOf(halt("repeating_action", "The same action was repeated $repeats times without effect."))
            repeats >= repeatWarn -> listOf(GuardVerdict("repeating_action",
                "You repeated the same action $repeats times. Check the screen and try something else."))
            else -> emptyList()
        }
    }

    /** A write went ahead: the next frame tells whether it changed anything. */
    @Synchronized
    fun noteAction() {
        wrote = true
    }

    /** Evidence from a call's result: failures in a row. */
    @Synchronized
    fun result(name: String, content: JsonObject): List<GuardVerdict> {
        if (!content.okFalse()) {
            failures = 0
            return emptyList()
        }
        failures++
        return when {
            failures >= failureStop -> listOf(halt("too_many_failures", "$failures actions failed in a row."))
            failures >= failureStop - 2 -> listOf(GuardVerdict("too_many_failures",
                "$failures actions failed in a row. Look at the screen before the next one."))
            else -> emptyList()
        }
    }

    /** Evidence from a result's reported effect: [kind] `none` means the input changed nothing. */
    @Synchronized
    fun effect(kind: String, treeBlind: Boolean): List<GuardVerdict> {
        if (kind != "none" || treeBlind) return emptyList()
        return listOf(GuardVerdict("no_effect", "The action had no visible effect."))
    }

    /** Evidence from the frame after a call: a frame like the last one is no progress. */
    @Synchronized
    fun frame(key: String, hash: String): List<GuardVerdict> {
        val afterWrite = wrote
        wrote = false
        if (hash != lastFrame) {
            lastFrame = hash
            stillFrames = 0
            progressVersion++
            return emptyList()
        }
        if (!afterWrite) return emptyList()
        stillFrames++
        return when {
            stillFrames >= stillStop -> listOf(halt("no_progress", "The screen stayed the same over $stillFrames actions."))
            stillFrames >= stillWarn -> listOf(GuardVerdict("no_progress",
                "The screen has not changed over $stillFrames actions. Try a different approach."))
            else -> emptyList()
        }
    }

    /** True the first time a page with [fingerprint] is read in [scope]. */
    fun firstSeen(fingerprint: String, scope: GuardScope = shared): Boolean = scope.firstSeen(fingerprint)

    /** Evidence from a page read: reading pages already seen, over and over, is a read loop. */
    @Synchronized
    fun read(name: String, firstSeen: Boolean, scope: GuardScope = shared, fingerprint: String): List<GuardVerdict> {
        if (firstSeen) {
            if (scope.shared) { stale = 0; progressVersion++ }
            return emptyList()
        }
        if (!scope.shared) return emptyList()
        stale++
        return when {
            stale >= readStop -> listOf(halt("read_loop", "The same page was read $stale times without change."))
            stale >= readWarn -> listOf(GuardVerdict("read_loop",
                "This page has not changed since you last read it. Act on it or try another way."))
            else -> emptyList()
        }
    }

    /** A write changed the page: earlier reads no longer count as seen. */
    @Synchronized
    fun pageChanged() {
        shared.clear()
        stale = 0
        sameAction = 0
        progressVersion++
    }

    private fun halt(code: String, message: String): GuardVerdict =
        GuardVerdict(code, message, stop = true).also { if (stop == null) stop = it }
}
