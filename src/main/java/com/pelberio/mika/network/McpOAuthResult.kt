package com.pelberio.mika.network

/** How signing in to a remote MCP server ended: tokens stored, or why not. */
sealed interface McpOAuthResult {
    data object Ok : McpOAuthResult
    data class Failed(val message: String) : McpOAuthResult
}
