package com.pelberio.mika

import com.pelberio.mika.core.cap.mcp.McpStdioProcess
import com.pelberio.mika.core.cap.sandbox.SandboxProcess

/** Exposes a sandbox process's standard streams as an MCP stdio process. */
internal class SandboxStdioProcess(private val process: SandboxProcess) : McpStdioProcess {
    /**
     * Streams are taken once at construction; they are the process's own streams, not copies.
     */
    override val stdin = process.stdin
    override val stdout = process.stdout
    override val stderr = process.stderr
    override fun close() = process.close()
}
