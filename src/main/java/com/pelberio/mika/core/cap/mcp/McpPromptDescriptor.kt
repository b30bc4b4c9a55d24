package com.pelberio.mika.core.cap.mcp

/** One prompt template a server lists, with the names of its arguments. */
data class McpPromptDescriptor(
    val name: String,
    val description: String? = null,
    val arguments: List<String> = emptyList(),
)
