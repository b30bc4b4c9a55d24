package com.pelberio.mika.core.cap.mcp

import kotlinx.serialization.Serializable

/**
 * The OAuth tokens for one MCP server, with what a refresh needs: the token endpoint, the client
 * the server registered for this app, and the resource they are for.
 */
@Serializable
data class McpOAuthTokens(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresAtMs: Long? = null,
    val tokenEndpoint: String,
    val clientId: String,
    val clientSecret: String? = null,
    val resource: String? = null,
) {
    /** True while the access token has more than a minute left (or no known end). */
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean = expiresAtMs == null || expiresAtMs - MARGIN_MS > now

    override fun toString(): String = "McpOAuthTokens($tokenEndpoint, redacted)"

    companion object {
        private const val MARGIN_MS = 60_000L
    }
}
