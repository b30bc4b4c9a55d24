package com.pelberio.mika.core.run

import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * What the user sends a running task: steers (new words while it works) are kept apart and taken
 * by the loop before its next step; answers, confirmations and hand-backs wait in order for the
 * step that asked. [signal] puts the inbox in a coroutine's context, where [waitOrSteer] finds it.
 */
class RunInbox {
    private val replies = Channel<RunInput>(Channel.UNLIMITED)
    private val steers = ArrayList<String>()
    private val count = MutableStateFlow(0)

    /** How many steers have come in so far. */
    val steerCount: Int get() = count.value

    /** The context element that carries this inbox. */
    val signal: CoroutineContext = Signal(this)

    /** Called on [cancel]; set by the loop that runs on this inbox. */
    @Volatile var onCancel: (() -> Unit)? = null

    /** Called with the steers [takeSteers] hands the loop; set by the run that owns this inbox. */
    @Volatile var onTaken: ((List<String>) -> Unit)? = null

    /** True once [cancel] was called. */
    @Volatile var cancelled: Boolean = false
        private set

    fun send(input: RunInput) {
        if (input is RunInput.Steer) {
            synchronized(steers) { steers += input.text }
            count.update { it + 1 }
        } else {
            replies.trySend(input)
        }
    }

    /** Takes back a steer not taken yet; false once the loop has taken it. */
    fun withdraw(text: String): Boolean = synchronized(steers) { steers.remove(text) }

    /** The steers not taken yet, oldest first. */
    fun takeSteers(): List<String> =
        synchronized(steers) { steers.toList().also { steers.clear() } }.also { if (it.isNotEmpty()) onTaken?.invoke(it) }

    /** Suspends until more than [seen] steers have come in. */
    suspend fun awaitSteer(seen: Int) {
        count.first { it > seen }
    }

    /** The next answer, confirmation or hand-back. */
    suspend fun receive(): RunInput = replies.receive()

    /** Asks the run to stop. */
    fun cancel() {
        cancelled = true
        onCancel?.invoke()
    }

    class Signal(val inbox: RunInbox) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Signal>
    }
}
