package com.pelberio.mika.core.cap.sandbox

import java.io.InputStream
import java.io.OutputStream

/** A long-running process inside the sandbox (an MCP server over stdio). */
interface SandboxProcess : AutoCloseable {
    val stdin: OutputStream
    val stdout: InputStream
    val stderr: InputStream
    override fun close()
}
