package com.pelberio.mika.core.cap.mcp

import java.io.InputStream
import java.io.OutputStream

/** A running stdio MCP server: its standard streams. */
interface McpStdioProcess : AutoCloseable {
    val stdin: OutputStream
    val stdout: InputStream
    val stderr: InputStream
    override fun close()
}
