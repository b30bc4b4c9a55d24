package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Records the whole take, then has a model provider transcribe it: no live text, a [SpeechEvent.Converting]
 * after the release, then the text.
 */
class ProviderSpeech(
    private val recorder: StreamingRecorder,
    private val transcribe: suspend (wav: ByteArray) -> String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : SpeechSession {
    override val live = false
    private val out = SessionEvents()
    override val events: Flow<SpeechEvent> = out.flow
    private var levels: Job? = null
    private var work: Job? = null
    private var released = false

    init {
        if (!recorder.start()) {
            out.finish(SpeechEvent.Failed(SpeechFailure.MicUnavailable))
        } else {
            levels = scope.launch { recorder.level.collect { out.send(SpeechEvent.Level(it)) } }
        }
    }

    @Synchronized
    override fun release() {
        if (released || out.finished || out.cancelled) return
        released = true
        levels?.cancel()
        out.send(SpeechEvent.Converting)
        work = scope.launch {
            try {
                val pcm = recorder.stop()
                // Nothing recorded is nothing said.
                if (pcm.isEmpty()) { out.finish(SpeechEvent.Final("")); return@launch }
                out.finish(SpeechEvent.Final(transcribe(Wav.encode(pcm))))
            } catch (e: CancellationException) {
                throw e
            } catch (e: ModelError) {
                out.finish(SpeechEvent.Failed(SpeechFailure.Provider(e)))
            } catch (_: IOException) {
                out.finish(SpeechEvent.Failed(SpeechFailure.Network))
            } catch (e: Exception) {
                out.finish(SpeechEvent.Failed(SpeechFailure.Provider(ModelError.BadResponse(e.message.orEmpty(), e))))
            }
        }
    }

    @Synchronized
    override fun cancel() {
        if (!out.cancel()) return
        levels?.cancel()
        work?.cancel()
        recorder.cancel()
    }
}
