/*
 * Runs one streaming speech-recognition session: construction starts the recorder, forwards its
 * level readings as Level events and launches a background job that connects a socket, sends an
 * initial request, then uploads audio in fixed-size packets while reading text responses at the
 * same time. Intermediate text goes out as Partial events and the response flagged last as Final,
 * while timeouts, early socket closure and errors become Failed events through out.finish. release
 * stops the recorder, and once recorder.chunks ends the uploader sends its last packet and the
 * result is awaited for at most finalTimeoutMs. cancel stops every job and the recorder.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.selects.select

/** One Doubao speech recognition session over a StreamingRecorder. */
class DoubaoSpeech(
    private val recorder: StreamingRecorder,
    private val connect: suspend () -> DoubaoSocket,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val connectTimeoutMs: Long = 10_000,
    private val finalTimeoutMs: Long = 10_000,
) : SpeechSession {
    private val out = SessionEvents()
    override val events: Flow<SpeechEvent> = out.flow
    override val live = true
    private var work: Job? = null
    private var levels: Job? = null
    private var stopping: Job? = null
    /**
     * Set only by converting, so the Converting event is sent at most once.
     */
    private var released = false

    init {
        // If the microphone cannot start, the session finishes at once with MicUnavailable and no
        // jobs are launched, so work, levels and stopping stay null.
        if (!recorder.start()) {
            out.finish(SpeechEvent.Failed(SpeechFailure.MicUnavailable))
        } else {
            levels = scope.launch { recorder.level.collect { out.send(SpeechEvent.Level(it)) } }
            work = scope.launch { runSession() }
        }
    }

    private suspend fun runSession() {
        var socket: DoubaoSocket? = null
        try {
            // Caps the whole session, including connect, upload and final wait, at 75 seconds;
            // expiry lands in the TimeoutCancellationException branch as a Network failure.
            withTimeout(75_000) {
                val ready = withTimeout(connectTimeoutMs) { connect() }
                socket = ready
                ready.send(DoubaoProtocol.initial())
                val initial = withTimeout(connectTimeoutMs) { DoubaoProtocol.response(ready.incoming.receive()) }
                var text = initial.text.orEmpty()
                // A first reply already marked last ends the session without uploading any audio.
                if (initial.last) {
                    out.finish(SpeechEvent.Final(text))
                    return@withTimeout
                }
                if (initial.text != null) out.send(SpeechEvent.Partial("", text))

                coroutineScope {
                    // Reads responses until one is marked last and returns the latest non-null
                    // text; a closed channel before that raises IOException, which fails the
                    // enclosing coroutineScope.
                    val result = async {
                        for (bytes in ready.incoming) {
                            val message = DoubaoProtocol.response(bytes)
                            message.text?.let {
                                text = it
                                if (!message.last) out.send(SpeechEvent.Partial("", it))
                            }
                            if (message.last) return@async text
                        }
                        throw IOException("ASR closed before final result")
                    }
                    val uploadDone = CompletableDeferred<Unit>()
                    val uploader = launch {
                        // Audio is buffered into 3200-sample packets; a 5000-sample chunk fills
                        // one packet, sends it, and leaves 1800 samples pending.
                        val pending = ShortArray(3200)
                        var pendingAt = 0
                        var nextSend = 0L
                        // Keeps audio packets at least 200 ms apart.
                        suspend fun send(samples: ShortArray, last: Boolean) {
                            val wait = nextSend - System.nanoTime()
                            // Rounds the remaining wait up to whole milliseconds, e.g. 1_500_000
                            // ns becomes 2 ms, so packets never go out early.
                            if (wait > 0) delay((wait + 999_999) / 1_000_000)
                            ready.send(DoubaoProtocol.audio(samples, last))
                            nextSend = System.nanoTime() + 200_000_000L
                        }
                        for (input in recorder.chunks) {
                            var offset = 0
                            while (offset < input.size) {
                                val copied = minOf(pending.size - pendingAt, input.size - offset)
                                input.copyInto(pending, pendingAt, offset, offset + copied)
                                pendingAt += copied
                                offset += copied
                                if (pendingAt == pending.size) {
                                    send(pending, false)
                                    pendingAt = 0
                                }
                            }
                        }
                        // Sends whatever is buffered, possibly zero samples, with the last flag
                        // once recorder.chunks has ended.
                        send(pending.copyOf(pendingAt), true)
                        uploadDone.complete(Unit)
                    }
                    try {
                        // Takes the result as soon as it arrives; if the upload finishes first,
                        // the final response is awaited for at most finalTimeoutMs.
                        val final = select {
                            result.onAwait { it }
                            uploadDone.onAwait { withTimeout(finalTimeoutMs) { result.await() } }
                        }
                        out.finish(SpeechEvent.Final(final))
                    } finally {
                        // Stops the uploader when the result came before the audio stream ended.
                        uploader.cancelAndJoin()
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            out.finish(SpeechEvent.Failed(SpeechFailure.Network))
        } catch (e: CancellationException) {
            // Rethrows cancellation from cancel so it is not reported as a failure.
            throw e
        } catch (e: DoubaoProtocol.ServiceError) {
            out.finish(SpeechEvent.Failed(SpeechFailure.Provider(ModelError.BadResponse("Doubao ASR code ${e.code}"))))
        } catch (e: ModelError) {
            out.finish(SpeechEvent.Failed(SpeechFailure.Provider(e)))
        } catch (_: IOException) {
            out.finish(SpeechEvent.Failed(SpeechFailure.Network))
        } catch (_: Exception) {
            out.finish(SpeechEvent.Failed(SpeechFailure.Provider(ModelError.BadResponse("Invalid Doubao ASR response"))))
        } finally {
            // Runs on every outcome, so the socket, level forwarding and recorder are shut down
            // even after errors.
            socket?.close()
            levels?.cancel()
            recorder.cancel()
        }
    }

    @Synchronized
    private fun converting() {
        if (released) return
        released = true
        out.send(SpeechEvent.Converting)
    }

    @Synchronized
    override fun release() {
        // Ignored after the session has ended or been cancelled, or when a Converting event has
        // already been sent.
        if (released || out.finished || out.cancelled) return
        converting()
        levels?.cancel()
        stopping = scope.launch { recorder.stop() }
    }

    @Synchronized
    override fun cancel() {
        // Does nothing when out.cancel() returns false; otherwise every job is stopped, including
        // a stop still running from release.
        if (!out.cancel()) return
        work?.cancel()
        levels?.cancel()
        stopping?.cancel()
        recorder.cancel()
    }
}
