package com.pelberio.mika.core.cap.mcp

/** An OAuth step for a server failed; [code] names which. */
class McpOAuthException(val code: String) : Exception(code)
