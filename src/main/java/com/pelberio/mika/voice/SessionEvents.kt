package com.pelberio.mika.voice

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The event stream of one session: events in order, ended once by [finish] (with its last event)
 * or by [cancel] (without one). Events after the end are dropped.
 */
class SessionEvents {
    private val channel = Channel<SpeechEvent>(Channel.UNLIMITED)
    val flow: Flow<SpeechEvent> = channel.receiveAsFlow()

    @Volatile var finished = false
        private set
    @Volatile var cancelled = false
        private set

    @Synchronized
    fun send(e: SpeechEvent) {
        if (finished || cancelled) return
        channel.trySend(e)
    }

    /** Sends the closing event and ends the stream; false when it had already ended. */
    @Synchronized
    fun finish(e: SpeechEvent): Boolean {
        if (finished || cancelled) return false
        finished = true
        channel.trySend(e)
        channel.close()
        return true
    }

    /** Ends the stream without an event; false when it had already ended. */
    @Synchronized
    fun cancel(): Boolean {
        if (finished || cancelled) return false
        cancelled = true
        channel.close()
        return true
    }
}

/** The segments a restarting recognizer hears in one take, joined into one line. */
class Segments {
    private val done = ArrayList<String>()
    private var open = ""

    /** The take so far with [text] as the open segment. */
    @Synchronized
    fun partial(text: String): String {
        open = text
        return join(done + open)
    }

    /** Closes the open segment as [text]; a blank one adds nothing. */
    @Synchronized
    fun segmentDone(text: String) {
        open = ""
        if (text.isNotBlank()) done += text.trim()
    }

    @Synchronized
    fun full(): String = join(done)

    private fun join(parts: List<String>): String =
        parts.filter { it.isNotBlank() }.joinToString(" ") { it.trim() }

    companion object {
        /** Splits a line into its settled words and the last, still-changing one. */
        fun split(text: String): SpeechEvent.Partial {
            val cut = text.trimEnd().lastIndexOf(' ')
            return if (cut < 0) SpeechEvent.Partial("", text.trim())
            else SpeechEvent.Partial(text.substring(0, cut + 1), text.substring(cut + 1).trim())
        }
    }
}

/**
 * When a held recognizer ends a segment with nothing heard: re-listen after a growing pause, and
 * give up after [maxEmpty] empty segments in a row or [quietLimitMs] without speech.
 */
class Restarts(
    private val maxEmpty: Int = 3,
    private val stepMs: Long = 250L,
    private val quietLimitMs: Long = 15_000L,
) {
    sealed interface Decision {
        data object GiveUp : Decision
        data class Restart(val delayMs: Long) : Decision
    }

    private var empties = 0
    private var quietSince: Long? = null

    /** Speech was heard: the empty run starts over. */
    @Synchronized
    fun onSpeech() {
        empties = 0
        quietSince = null
    }

    @Synchronized
    fun onEmpty(nowMs: Long): Decision {
        empties++
        val since = quietSince ?: nowMs.also { quietSince = it }
        if (empties >= maxEmpty || nowMs - since >= quietLimitMs) return Decision.GiveUp
        return Decision.Restart(stepMs * (empties - 1))
    }
}
