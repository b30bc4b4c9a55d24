package com.pelberio.mika.core.workspace

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path

/** A workspace file opened through the [WorkspaceFileGate]: reads and writes go to the opened file only. */
class GatedFile internal constructor(
    val name: String,
    private val channel: FileChannel,
    private val path: Path? = null,
) : Closeable {
    val size: Long get() = channel.size()

    /** Up to [length] bytes from [offset]. */
    fun read(offset: Long, length: Int): ByteArray {
        val buf = ByteBuffer.allocate(length.coerceAtLeast(0))
        var at = offset
        while (buf.hasRemaining()) {
            val n = channel.read(buf, at)
            if (n <= 0) break
            at += n
        }
        return buf.array().copyOf(buf.position())
    }

    fun write(bytes: ByteArray) {
        val buf = ByteBuffer.wrap(bytes)
        while (buf.hasRemaining()) channel.write(buf)
    }

    fun currentSize(): Long = channel.size()

    /** Closes the file and removes it from the workspace. */
    fun delete() {
        runCatching { channel.close() }
        path?.let { Files.deleteIfExists(it) }
    }

    override fun close() = channel.close()
}
