package com.pelberio.mika.takeover

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Runs that need the user take turns: takeovers wait in the order they asked, and only the first may be
 * handed over. When the first leaves, the next one is told it reached the front, so its wait starts
 * timing only then. [changes] ticks on every join and leave.
 */
class TakeoverQueue {
    private val order = mutableListOf<Takeover>()
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes.asStateFlow()

    fun join(takeover: Takeover) {
        synchronized(this) {
            if (order.any { it === takeover }) return
            order += takeover
        }
        _changes.value += 1
    }

    fun leave(takeover: Takeover) {
        val front = synchronized(this) {
            val wasFirst = order.firstOrNull() === takeover
            if (!order.removeAll { it === takeover }) return
            if (wasFirst) order.firstOrNull() else null
        }
        _changes.value += 1
        front?.reachedFront()
    }

    @Synchronized
    fun isFirst(takeover: Takeover): Boolean = order.firstOrNull() === takeover

    /** How many wait ahead of [takeover]; -1 when it is not waiting. */
    @Synchronized
    fun ahead(takeover: Takeover): Int = order.indexOfFirst { it === takeover }

    /** How many wait behind [takeover]; 0 when it is not waiting. */
    @Synchronized
    fun behind(takeover: Takeover): Int {
        val index = ahead(takeover)
        return if (index < 0) 0 else order.size - 1 - index
    }
}
