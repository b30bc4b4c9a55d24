package com.pelberio.mika.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.Flow

/**
 * `SpeechRecognizer` wrapped as a [SpeechSession]. Release always ends the call: a
 * wrap-up timer bounds the wait for a final result, and a stall timer ends a session
 * whose service never answers. The verdicts themselves come from [SystemSpeech].
 */
internal class SystemSpeechSession(
    context: Context,
    private val onDevice: Boolean,
    private val languageTag: String,
    private val onNoResponse: () -> Unit = {},
    private val onAnswered: (String?) -> Unit = {},
    private val attempts: List<String?> = listOf(null),
) : SpeechSession {
    override val live = true

    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val out = SessionEvents()
    override val events: Flow<SpeechEvent> = out.flow

    private val segments = Segments()
    private val restarts = Restarts()

    /** True while the push-to-talk button is held; this engine re-listens until it drops. */
    private var holding = true
    private var recognizer: SpeechRecognizer? = null
    /** True while a re-listen is scheduled on [restart]. */
    private var restartPending = false
    /** True once any RecognitionListener callback fired for the current recognizer; a
     *  held session whose service never answered moves on to the next in [attempts]. */
    private var answered = false
    /** True when the current recognizer was created via createOnDevice... (Android 12+). */
    private var usingOnDevice = false
    /** Index of the recognizer service being tried in [attempts]. */
    private var attempt = 0

    override fun release() {
        onMain {
            // A second release, or one after the session ended, does nothing.
            if (!holding || done()) return@onMain
            holding = false
            if (restartPending) {
                // Released while the recognizer sat between segments: that pause is the
                // natural end, so the take is exactly what the segments captured — done.
                finish(SpeechEvent.Final(segments.full()))
                return@onMain
            }
            try {
                // stopListening() flushes what was heard so far as the final result; the
                // wrap-up timer keeps a recognizer that keeps silent from holding it
                // open. `finish()` clears that timer, so a final inside the window ends
                // the call instead of also running the no-response verdict.
                recognizer?.stopListening()
            } finally {
                // Posted in finally so a stopListening() that throws still gets a wrap-up
                // deadline, unless that throw already ended the session.
                if (!done()) main.postDelayed(timeout, FINAL_WAIT_MS)
            }
        }
    }

    /** Wrap-up deadline after a release: decides the session if no final result came. */
    private val timeout = Runnable { concludeRelease() }

    /**
     * Nothing has been heard for [NO_RESPONSE_MS]: while held and with no answer yet,
     * try the next service in [attempts]; otherwise conclude the session.
     */
    private val silence = Runnable {
        if (done()) return@Runnable
        // Moving on happens only before any answer, while held, and while a later entry exists;
        // with three entries, at most two moves.
        if (!answered && holding && attempt + 1 < attempts.size) {
            attempt += 1
            // Later services are always opened as ordinary recognizers, never on-device.
            open(preferOnDevice = false)
        } else {
            concludeSilence()
        }
    }

    /** Ends the session after the stall timer: a failure verdict is reported once as no
     * response, anything else ends with the segments captured so far. */
    private fun concludeSilence() {
        if (done()) return
        when (val o = SystemSpeech.afterSilence(answered)) {
            is SystemSpeech.Outcome.Fail -> {
                noteSilent()
                finish(SpeechEvent.Failed(o.why))
            }
            else -> finish(SpeechEvent.Final(segments.full()))
        }
    }

    /** As above, once the wait after a release has run out. */
    private fun concludeRelease() {
        if (done()) return
        when (val o = SystemSpeech.afterReleaseWait(answered)) {
            is SystemSpeech.Outcome.Fail -> {
                noteSilent()
                finish(SpeechEvent.Failed(o.why))
            }
            else -> finish(SpeechEvent.Final(segments.full()))
        }
    }

    private var notedSilent = false

    /** Reports a silent service through [onNoResponse], once per session. */
    private fun noteSilent() {
        if (notedSilent) return
        notedSilent = true
        onNoResponse()
    }

    /** Feeds the recognizer's callbacks into the session; every one counts as an answer. */
    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = heard()
        override fun onBeginningOfSpeech() = heard()
        override fun onBufferReceived(buffer: ByteArray?) = heard()
        override fun onEndOfSpeech() = heard()
        override fun onEvent(eventType: Int, params: Bundle?) = heard()

        override fun onRmsChanged(rmsdB: Float) {
            heard()
            if (done()) return
            // Maps roughly -2..10 dB onto 0..1; for example 4 dB gives (4 + 2) / 12 = 0.5, and
            // anything outside that range is clamped.
            out.send(SpeechEvent.Level(((rmsdB + 2f) / 12f).coerceIn(0f, 1f)))
        }

        override fun onPartialResults(partialResults: Bundle?) {
            heard()
            if (done()) return
            val text = firstText(partialResults)
            if (text.isBlank()) return
            restarts.onSpeech()
            // Partials are sent as the captured segments plus the one still open, split the same
            // way as closed segments.
            out.send(Segments.split(segments.partial(text)))
        }

        override fun onResults(results: Bundle?) {
            heard()
            if (done()) return
            val text = firstText(results)
            segments.segmentDone(text)
            if (holding) {
                if (text.isBlank()) {
                    // A blank result while held is treated like an empty segment, so Restarts
                    // decides between a delayed re-listen and giving up.
                    emptySegment()
                } else {
                    restarts.onSpeech()
                    out.send(Segments.split(segments.full()))
                    // Re-listen for the next segment once this callback has returned.
                    restartPending = true
                    main.post(restart)
                }
            } else {
                // Released: whatever closed is the whole take, and the take is done.
                finish(SpeechEvent.Final(segments.full()))
            }
        }

        override fun onError(error: Int) {
            // A recognizer whose service stalled internally can still call back after we
            // cancelled or destroyed it; late callbacks from a dead session must not
            // disturb the one that replaced it — nor spend a retry after the user ended
            // the call.
            if (recognizer == null || done()) return
            // onAnswered runs caller code and may have cancelled the session from inside heard(),
            // so the same checks are repeated before acting on the error.
            heard()
            if (recognizer == null || done()) return
            val engineSays = usingOnDevice && SystemSpeech.languageMissing(error) &&
                segments.full().isEmpty()
            if (engineSays) {
                // The on-device recognizer lacks the language and nothing has been
                // captured yet: fall back to the phone's own service.
                open(preferOnDevice = false)
                // If the hold already ended, stop at once and wait for the final result
                // as a release would.
                if (!holding && !done()) {
                    recognizer?.stopListening()
                    // open() tore down the old recognizer and with it the wrap-up timer posted by
                    // release(), so the wait is started again for the new one.
                    main.postDelayed(timeout, FINAL_WAIT_MS)
                }
                return
            }
            when (val o = SystemSpeech.afterError(error, holding, segments.full().isNotEmpty())) {
                SystemSpeech.Outcome.Retry -> emptySegment()
                SystemSpeech.Outcome.Finish -> finish(SpeechEvent.Final(segments.full()))
                is SystemSpeech.Outcome.Fail -> finish(SpeechEvent.Failed(o.why))
            }
        }
    }

    private var reported = false

    /** Something from the service — any callback at all — counts as it answering: it
     * cancels the stall timer, and the answering service is reported once per session. */
    private fun heard() {
        answered = true
        main.removeCallbacks(silence)
        if (!reported) {
            reported = true
            // Reports null for the on-device recognizer, otherwise the entry tried, which may
            // itself be null for the default service.
            onAnswered(if (usingOnDevice) null else attempts.getOrNull(attempt))
        }
    }

    private fun teardown() {
        main.removeCallbacks(timeout)
        main.removeCallbacks(silence)
        main.removeCallbacks(restart)
        restartPending = false
        val rec = recognizer
        // Cleared before destroy() so a late onError from the old recognizer sees null and is
        // ignored.
        recognizer = null
        usingOnDevice = false
        // A failing destroy() must not stop teardown; by now the recognizer is already detached.
        rec?.let { runCatching { it.destroy() } }
    }

    override fun cancel() {
        // A false result leaves the recognizer untouched, so only the first cancel tears it down.
        if (!out.cancel()) return
        onMain {
            recognizer?.cancel()
            teardown()
        }
    }

    /** Destroy any recognizer, and open and start the one asked for now. */
    private fun open(preferOnDevice: Boolean) {
        if (done()) return
        teardown()
        val r = if (preferOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(context) }.getOrNull()
        } else {
            null
        }
        // Set before the fallback below, so onAnswered and the offline extra reflect which kind
        // actually opened.
        usingOnDevice = r != null
        // A null entry gives a null component, which lets SpeechRecognizer pick the default
        // service.
        val service = attempts.getOrNull(attempt)?.let(ComponentName::unflattenFromString)
        val rec = r ?: runCatching {
            SpeechRecognizer.createSpeechRecognizer(context, service)
        }.getOrNull()
        if (rec == null) {
            finish(SpeechEvent.Failed(SpeechFailure.Unavailable(SpeechEngineSpec.Why.SystemGone)))
            return
        }
        recognizer = rec
        // Reset for every new recognizer, so each service tried gets its own stall verdict and
        // silence timer.
        answered = false
        rec.setRecognitionListener(listener)
        listen()
    }

    private fun listen() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
            // On-device recognition was wanted but is not in use: ask the service to
            // prefer offline recognition instead.
            if (!usingOnDevice && onDevice) {
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            }
        }
        main.removeCallbacks(silence)
        // Every listen(), including each re-listen between segments, restarts the stall window.
        main.postDelayed(silence, NO_RESPONSE_MS)
        try {
            recognizer?.startListening(intent)
        } catch (e: RuntimeException) {
            // startListening() throwing is reported as the microphone being unavailable rather
            // than the service being gone.
            finish(SpeechEvent.Failed(SpeechFailure.MicUnavailable))
        }
    }

    /** Re-listens after the callback that scheduled it has returned. */
    private val restart = Runnable {
        // Cleared first so a release after this tick no longer takes the between-segments path.
        restartPending = false
        if (done()) return@Runnable
        // The hold may have ended between scheduling and this tick.
        if (holding) listen() else concludeRelease()
    }

    init {
        // Prefer the on-device recognizer only when no particular service comes first.
        onMain { open(preferOnDevice = onDevice && attempts.firstOrNull() == null) }
    }

    private fun finish(e: SpeechEvent) {
        main.removeCallbacks(timeout)
        out.finish(e)
        teardown()
    }

    private fun emptySegment() {
        when (val d = restarts.onEmpty(SystemClock.elapsedRealtime())) {
            Restarts.Decision.GiveUp -> finish(SpeechEvent.Final(segments.full()))
            is Restarts.Decision.Restart -> {
                // Through the same [restart] tick as a closed segment.
                restartPending = true
                // The delay comes from Restarts, so repeated empty segments can be spaced out
                // before Restarts gives up.
                main.postDelayed(restart, d.delayMs)
            }
        }
    }

    private fun done() = out.finished || out.cancelled

    /** Runs [block] on the main thread, directly when already there. */
    private fun onMain(block: () -> Unit) {
        // Called on the main thread, the block runs at once, so cancel() and release() act before
        // they return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            main.post(block)
        }
    }

    private fun firstText(results: Bundle?): String =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()

    companion object {
        /** Wait this long for a final result after release() before abandoning the call. */
        const val FINAL_WAIT_MS = 2_000L

        /** Longest wait for the first audible reaction from the service. */
        const val NO_RESPONSE_MS = 3_000L
    }
}
