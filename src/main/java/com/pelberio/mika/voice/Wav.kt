package com.pelberio.mika.voice

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * Minimal RIFF/WAVE encoder: wraps raw mono pcm_s16le in a 44-byte header.
 */
object Wav {
    /** 16 kHz mono: 32 KB/s of audio. */
    const val RATE = 16000

    fun encode(pcm16: ShortArray, rate: Int = RATE): ByteArray {
        val dataBytes = pcm16.size * 2
        // WAV fields are little-endian; 44 header bytes precede the samples.
        val buf = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray(Charsets.US_ASCII))
        // RIFF size excludes the first 8 bytes: one second at 16 kHz gives 32000 data bytes, 32036
        // here, 32044 total.
        buf.putInt(36 + dataBytes)
        buf.put("WAVE".toByteArray(Charsets.US_ASCII))
        buf.put("fmt ".toByteArray(Charsets.US_ASCII))
        buf.putInt(16)                 // PCM chunk size
        buf.putShort(1)                // pcm_s16le
        buf.putShort(1)                // mono
        buf.putInt(rate)
        // Mono 16-bit means 2 bytes per sample, so 16000 Hz gives 32000 bytes per second.
        buf.putInt(rate * 2)           // byte rate
        buf.putShort(2)                // block align
        buf.putShort(16)               // bits per sample
        buf.put("data".toByteArray(Charsets.US_ASCII))
        buf.putInt(dataBytes)
        for (s in pcm16) buf.putShort(s)
        return buf.array()
    }

    /** [ms] of digital silence. */
    fun silence(ms: Int, rate: Int = RATE): ByteArray = encode(ShortArray(rate * ms / 1000), rate)
}
