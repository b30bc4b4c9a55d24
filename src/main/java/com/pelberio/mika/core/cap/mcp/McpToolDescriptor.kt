package com.pelberio.mika.core.cap.mcp

import kotlinx.serialization.json.JsonObject

/** One tool a server lists: its name, description, input schema, hints and the cost units a call is charged. */
data class McpToolDescriptor(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val annotations: McpAnnotations = McpAnnotations(),
    val estimatedCostUnits: Long = 1L,
)
