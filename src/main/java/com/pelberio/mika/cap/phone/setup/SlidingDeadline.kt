package com.pelberio.mika.cap.phone.setup

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/** A deadline [windowMs] after the last [extend] (or after its making), read on [now]. */
internal class SlidingDeadline(private val windowMs: Long, private val now: () -> Long) {
    @Volatile
    private var until = now() + windowMs

    fun extend() {
        until = now() + windowMs
    }

    /** Waits for [job]: true when it ends first, false when the deadline runs out first. */
    suspend fun await(job: Job): Boolean {
        while (true) {
            val left = until - now()
            if (left <= 0) return job.isCompleted
            // An extension made meanwhile moves the deadline, so the wait goes round again.
            if (withTimeoutOrNull(left) { job.join() } != null) return true
        }
    }
}
