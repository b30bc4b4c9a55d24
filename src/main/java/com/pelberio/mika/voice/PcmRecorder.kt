package com.pelberio.mika.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** A microphone recorder: 16-bit mono PCM at [Wav.RATE]. */
interface StreamingRecorder {
    /** Input level, 0..1. */
    val level: StateFlow<Float>
    /** Captured chunks as they arrive; closed when recording stops. */
    val chunks: ReceiveChannel<ShortArray>
    /** Opens the microphone; false when it cannot be had. */
    fun start(): Boolean
    /** Stops recording and gives back everything captured. */
    suspend fun stop(): ShortArray
    /** Stops and drops the recording. */
    fun cancel()
}

/**
 * [StreamingRecorder] over [AudioRecord]. [streaming] sends every chunk to [chunks] as it comes;
 * otherwise the take is only kept for [stop].
 */
class PcmRecorder(
    private val streaming: Boolean = false,
    private val rate: Int = Wav.RATE,
) : StreamingRecorder {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _level = MutableStateFlow(0f)
    override val level: StateFlow<Float> = _level
    private val _chunks = Channel<ShortArray>(Channel.UNLIMITED)
    override val chunks: ReceiveChannel<ShortArray> = _chunks
    private val take = ArrayList<ShortArray>()
    private var record: AudioRecord? = null
    private var reader: Job? = null

    @SuppressLint("MissingPermission")
    @Synchronized
    override fun start(): Boolean {
        if (record != null) return true
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return false
        val r = runCatching {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate / 5 * 2))
        }.getOrNull() ?: return false
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        val started = runCatching { r.startRecording() }.isSuccess &&
            r.recordingState == AudioRecord.RECORDSTATE_RECORDING
        if (!started) { r.release(); return false }
        record = r
        reader = scope.launch {
            // 100 ms per read.
            val buf = ShortArray(rate / 10)
            while (isActive) {
                val n = r.read(buf, 0, buf.size)
                if (n < 0) break
                if (n == 0) continue
                val chunk = buf.copyOf(n)
                _level.value = levelOf(chunk)
                synchronized(take) { take += chunk }
                if (streaming) _chunks.trySend(chunk)
            }
        }
        return true
    }

    override suspend fun stop(): ShortArray {
        val job = synchronized(this) { reader }
        synchronized(this) { record?.let { runCatching { it.stop() } } }
        job?.cancel()
        job?.join()
        close()
        return synchronized(take) {
            val out = ShortArray(take.sumOf { it.size })
            var at = 0
            for (c in take) { c.copyInto(out, at); at += c.size }
            out
        }
    }

    override fun cancel() {
        reader?.cancel()
        close()
        synchronized(take) { take.clear() }
    }

    @Synchronized
    private fun close() {
        record?.let { runCatching { it.stop() }; it.release() }
        record = null
        _chunks.close()
    }

    /** Root-mean-square level, scaled so ordinary speech reaches about 1. */
    private fun levelOf(chunk: ShortArray): Float {
        var sum = 0.0
        for (s in chunk) sum += s.toDouble() * s
        val rms = sqrt(sum / chunk.size) / Short.MAX_VALUE
        return (rms * 8).toFloat().coerceIn(0f, 1f)
    }
}
