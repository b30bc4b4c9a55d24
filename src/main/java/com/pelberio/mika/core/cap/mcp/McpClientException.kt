package com.pelberio.mika.core.cap.mcp

/** A server that could not be reached, spoke no MCP, or answered a request with an error. */
class McpClientException(message: String, cause: Throwable? = null) : Exception(message, cause)
