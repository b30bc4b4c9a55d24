package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.tool.AgentTool

/** One built tool, and why it stands in for a failed one when it does. */
data class McpToolAssembly(val tool: AgentTool, val failure: String? = null)
