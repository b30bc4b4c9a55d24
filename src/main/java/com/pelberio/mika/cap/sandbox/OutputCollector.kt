package com.pelberio.mika.cap.sandbox

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Reads a stream to its end, keeping the first [limit] bytes and counting all of them. */
class OutputCollector(private val limit: Int) {
    private val kept = ByteArrayOutputStream()
    private var total = 0L

    /** Reads [input] until it ends; [onChunk] sees every chunk as it comes. */
    fun drain(input: InputStream, onChunk: (ByteArray, Int) -> Unit = { _, _ -> }) {
        val buf = ByteArray(ProcRunner.READ_CHUNK)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            if (n == 0) continue
            synchronized(this) {
                val room = (limit - kept.size()).coerceAtLeast(0)
                if (room > 0) kept.write(buf, 0, minOf(room, n))
                total += n
            }
            onChunk(buf, n)
        }
    }

    /** The bytes kept so far and the total read. */
    @Synchronized
    fun snapshot(): Pair<ByteArray, Long> = kept.toByteArray() to total
}
