package com.pelberio.mika.core.cap.mcp

/** The hints a server gives about a tool; null when it gives none. */
data class McpAnnotations(
    val title: String? = null,
    val readOnlyHint: Boolean? = null,
    val destructiveHint: Boolean? = null,
    val idempotentHint: Boolean? = null,
    val openWorldHint: Boolean? = null,
)
