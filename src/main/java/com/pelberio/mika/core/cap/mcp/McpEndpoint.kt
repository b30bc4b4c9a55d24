package com.pelberio.mika.core.cap.mcp

import kotlinx.serialization.json.JsonObject

/** Transport-neutral live MCP connection. */
interface McpEndpoint {
    /**
     * Used with each tool name to build agent-facing tool names and error messages.
     */
    val serverId: String
    /**
     * tools() and call() have no default, so every endpoint must supply them; resource and prompt
     * support is optional.
     */
    fun tools(): List<McpToolDescriptor>
    /** The server's advertised resources; empty when it exposes none. */
    fun resources(): List<McpResourceDescriptor> = emptyList()
    /** The server's advertised prompts; empty when it exposes none. */
    fun prompts(): List<McpPromptDescriptor> = emptyList()
    suspend fun call(name: String, arguments: JsonObject): McpResult
    /** Read a resource by its URI; reports an error when resources are unsupported. */
    suspend fun readResource(uri: String): McpResult = McpResult("MCP server does not support resources", isError = true)
    /** Resolve a prompt with the given arguments; reports an error when prompts are unsupported. */
    suspend fun getPrompt(name: String, arguments: JsonObject): McpResult = McpResult("MCP server does not support prompts", isError = true)
}
