package com.pelberio.mika.core.run

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

/**
 * Runs [block] unless the user steers meanwhile: null when a steer came in first (the block is
 * cancelled), else the block's value. Outside a run's inbox the block just runs.
 */
suspend fun <T : Any> waitOrSteer(block: suspend () -> T): T? {
    val inbox = coroutineContext[RunInbox.Signal]?.inbox ?: return block()
    val seen = inbox.steerCount
    return coroutineScope {
        val work = async { block() }
        val steered = async { inbox.awaitSteer(seen) }
        select<T?> {
            work.onAwait { steered.cancel(); it }
            steered.onAwait { work.cancel(); null }
        }
    }
}
