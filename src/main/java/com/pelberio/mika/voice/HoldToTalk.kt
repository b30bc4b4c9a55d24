package com.pelberio.mika.voice

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Press-and-hold dictation - what the mic button does.
 *
 * Down = listen on the given session; Up = finish and deliver the text.
 *
 * A hold is capped at [maxMs], and a press shorter than [minMs] is treated as an accidental tap.
 *
 * The clock is injected ([clock]) so the cap and the elapsed time are reproducible off a device.
 */
class HoldToTalk(
    private val clock: () -> Long,
    private val maxMs: Long = 60_000L,
    private val minMs: Long = 500L,
) {
    sealed interface State {
        data object Idle : State

        /**
         * Held and listening.
         *
         * [stable] is text the provider has committed; [tail] is the live partial it has not yet
         * committed and that may still change. [ended] marks a line that finished while the button
         * was still down.
         */
        data class Listening(val stable: String, val tail: String, val level: Float, val elapsedMs: Long, val cancelArmed: Boolean, val live: Boolean, val ended: Boolean = false) : State

        /** Finished. The owner delivers [text] to the system. */
        data class Done(val text: String) : State

        /**
         * The hold did not end in text. [why] carries the cause - null is nothing said or a
         * too-short press.
         */
        data class Problem(val why: SpeechFailure?) : State

        data object Converting : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private var session: SpeechSession? = null
    private var startedAt = 0L
    private var released = false

    /**
     * A line that ended while the button was still down, waiting for the release to show it - see
     * [State.Listening.ended]. Null otherwise.
     */
    private var pending: State? = null

    /**
     * Begin a hold with [session]. Any session still running from before is cancelled.
     */
    fun press(session: SpeechSession) {
        this.session?.cancel()
        this.session = session
        startedAt = clock()
        released = false
        pending = null
        _state.value = State.Listening(stable = "", tail = "", level = 0f, elapsedMs = 0, cancelArmed = false, live = session.live)
    }

    /**
     * Thumb travel up, in the panel's own pixels, against the height past which letting go cancels.
     */
    fun drag(upPx: Float, thresholdPx: Float) = armCancel(upPx > thresholdPx)

    /**
     * Arm the cancel or disarm it. Reversible for as long as the button is held.
     */
    fun armCancel(armed: Boolean) {
        val s = _state.value as? State.Listening ?: return
        // Do not disarm over a release that has already been accepted.
        if (released) return
        if (armed != s.cancelArmed) _state.value = s.copy(cancelArmed = armed)
    }

    /**
     * Let go. Delivers what was said, or cancels outright when the cancel is armed.
     */
    fun release() {
        val s = _state.value as? State.Listening ?: return
        if (released) return
        // A line that ended during the hold is already pending - deliver it rather than wait.
        val early = pending
        // Returns with nothing to finish and nothing held to deliver, leaving the state unchanged.
        if (session == null && early == null) return

        // An armed cancel outranks anything pending. A failure held while armed only shows if the
        // cancel is disarmed before letting go.
        if (s.cancelArmed) {
            session?.cancel()
            session = null
            pending = null
            _state.value = State.Idle
            return
        }

        // A hold this short is an accidental tap, not an utterance.
        if (clock() - startedAt < minMs) {
            session?.cancel()
            session = null
            pending = null
            _state.value = State.Problem(null)
            return
        }

        if (early != null) {
            // It was already over; show the held result now.
            pending = null
            _state.value = early
            return
        }

        // From here armCancel is refused, tick stops, and a later Final or Failed is published
        // directly instead of being held.
        released = true
        session?.release()
        // A live engine keeps the panel showing what is being said rather than swapping to a spinner.
        if (!s.live) _state.value = State.Converting
    }

    /**
     * Advance the held clock. The hold is released at [maxMs] whether or not the engine has gone quiet.
     */
    fun tick() {
        val s = _state.value as? State.Listening ?: return
        if (released || (session == null && pending == null)) return

        val elapsed = clock() - startedAt
        if (elapsed >= maxMs) {
            // Elapsed is pinned to maxMs, so a tick landing at 60_250 shows 60_000. The release
            // below still honours an armed cancel and the minMs check.
            _state.value = s.copy(elapsedMs = maxMs)
            release()
            return
        }
        // Only publish a new state when the elapsed time actually changed.
        if (elapsed != s.elapsedMs) _state.value = s.copy(elapsedMs = elapsed)
    }

    /**
     * Feed one event from the engine. Ignored once there is no session.
     */
    fun onEvent(e: SpeechEvent) {
        // Final and Failed clear the session, so any event after them is ignored.
        if (session == null) return
        val now = _state.value
        when (e) {
            is SpeechEvent.Level -> if (now is State.Listening) _state.value = now.copy(level = e.value)
            is SpeechEvent.Partial -> if (now is State.Listening) _state.value = now.copy(stable = e.stable, tail = e.tail)

            // The engine is fixing the whole take.
            SpeechEvent.Converting -> _state.value = State.Converting

            // A line that lands before the button comes up is held as pending until the release,
            // and the panel shows it as ended.
            is SpeechEvent.Final -> {
                session = null
                val line = e.text.trim()
                // A blank or whitespace-only line ends as Problem(null), the same as saying
                // nothing.
                val finished = if (line.isEmpty()) State.Problem(null) else State.Done(line)
                if (released || now !is State.Listening) _state.value = finished else {
                    pending = finished
                    _state.value = now.copy(stable = line, tail = "", level = 0f, ended = true)
                }
            }
            is SpeechEvent.Failed -> {
                session = null
                val fail = State.Problem(e.why)
                // Without an armed cancel, a failure surfaces at once even while the button is
                // still down.
                if (released || now !is State.Listening || !now.cancelArmed) _state.value = fail else {
                    // The cancel is armed and the finger is still down - hold the problem until
                    // the finger comes up.
                    pending = fail
                    // The partial text stays visible. Only the level drops and the line is marked
                    // ended.
                    _state.value = now.copy(level = 0f, ended = true)
                }
            }
        }
    }

    /** Cancel any running session and return to Idle. */
    fun dispose() {
        session?.cancel()
        session = null
        released = false
        pending = null
        _state.value = State.Idle
    }

    /** Acknowledge a terminal state (Done / Problem) and return to Idle. */
    fun reset() {
        val s = _state.value
        // Listening and Converting are left alone. Only a terminal state is acknowledged.
        if (s is State.Done || s is State.Problem) _state.value = State.Idle
    }

    companion object {

        /**
         * Append a finished [spoken] segment to [existing], inserting a space only where one is
         * missing: none after existing whitespace, and none between two CJK characters.
         */
        fun join(existing: String, spoken: String): String {
            if (existing.isEmpty()) return spoken
            if (spoken.isEmpty()) return existing
            if (existing.last().isWhitespace()) return existing + spoken
            // "你好" + "世界" gives "你好世界", "hello" + "world" gives "hello world", and "hi " + "there"
            // gives "hi there".
            val fused = isCjk(existing.last()) && isCjk(spoken.first())
            return existing + (if (fused) "" else " ") + spoken
        }

        private fun isCjk(ch: Char): Boolean {
            val block = Character.UnicodeBlock.of(ch)
            // CJK punctuation such as "。" counts, so no space is added after it.
            if (block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) return true
            if (block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) return true
            return when (Character.UnicodeScript.of(ch.code)) {
                Character.UnicodeScript.HAN,
                Character.UnicodeScript.HIRAGANA,
                Character.UnicodeScript.KATAKANA,
                Character.UnicodeScript.HANGUL,
                Character.UnicodeScript.BOPOMOFO,
                -> true
                else -> false
            }
        }
    }
}
