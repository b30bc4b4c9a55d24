package com.pelberio.mika.core.cap.mcp

/** One resource a server lists. */
data class McpResourceDescriptor(
    val uri: String,
    val name: String? = null,
    val description: String? = null,
    val mimeType: String? = null,
)
