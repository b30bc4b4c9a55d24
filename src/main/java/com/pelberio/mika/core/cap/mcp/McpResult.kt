package com.pelberio.mika.core.cap.mcp

/** A server's answer as text; [isError] when the server reported a failure. */
data class McpResult(val text: String, val isError: Boolean = false)
