package com.pelberio.mika.core.cap.mcp

/** Starts stdio MCP servers. */
interface McpStdioLauncher {
    suspend fun launch(command: String, args: List<String>): McpStdioProcess
}
