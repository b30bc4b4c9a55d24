package com.pelberio.mika.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechEngineSpec
import com.pelberio.mika.voice.VoiceSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drives one hold-to-talk gesture: press starts the mic session, drag is
 * forwarded to the hold, lift releases it.
 */
class VoiceHold(
    private val voice: VoiceSource,
    private val scope: CoroutineScope,
) {
    /** Platform hooks, defaulted so a host with nothing to do costs nothing. */
    internal var ensureMic: () -> Boolean = { true }
    internal var haptic: () -> Unit = {}

    val hold = HoldToTalk(
        { System.currentTimeMillis() },
        60_000L,
        200L,
    )
    private var collector: Job? = null

    /** True while a session is live. */
    var holding by mutableStateOf(false)
        private set

    /** The engine label for the hint line. */
    var engine by mutableStateOf("")
        private set

    /** The modal to show, when one should. */
    var sheet: VoiceSheet? by mutableStateOf(null)

    /** The Snackbar line. */
    var toast: String? by mutableStateOf(null)

    /**
     * Arms the press: either opens [VoiceSheet.Unavailable] or starts a live
     * session and collects its events into the hold.
     */
    fun begin() {
        if (holding) return // already holding a session
        toast = null
        // Reset runs before the engine and mic checks, so every press starts from a clean hold,
        // even one that stops at the sheet or the permission check.
        hold.reset()

        val spec = voice.spec()
        if (spec is SpeechEngineSpec.Unavailable) {
            sheet = VoiceSheet.Unavailable(spec.why)
            return
        }
        // Returns with holding still false, so the gesture code sees no session and does not track
        // the finger.
        if (!ensureMic()) return // no microphone access yet

        haptic()

        val session = voice.start()
        engine = VoiceCopy.engine(spec)
        hold.press(session)
        holding = true

        // end() leaves the collector running, so the previous one is cancelled here before the new
        // session's events reach the hold.
        collector?.cancel()
        collector = scope.launch { session.events.collect { hold.onEvent(it) } }
    }

    /** Forwards a drag of `upPx` against `thresholdPx` while a session is live. */
    fun drag(upPx: Float, thresholdPx: Float) {
        if (holding) hold.drag(upPx, thresholdPx)
    }

    /** Releases the live session. */
    fun end() {
        if (!holding) return
        // Cleared before release, so a repeated end() or a late drag is ignored.
        holding = false
        hold.release()
    }

    /** Tears the session down without a release and stops collecting its events. */
    fun abort() {
        // No holding check: teardown paths may call this whether or not a session is live.
        holding = false
        hold.dispose()
        collector?.cancel()
        collector = null
    }
}
