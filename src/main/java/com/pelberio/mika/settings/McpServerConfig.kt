package com.pelberio.mika.settings

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One user-registered MCP server, as stored in `mcp-servers.json` (secrets live apart).
 * [transport] is "streamable-http" (the default), "http-sse" or "stdio" ([command] then holds the
 * command line); [auth] is "token" or "oauth"; [trust] "restricted" or "trust-annotations".
 */
@Serializable
data class McpServerConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String = "",
    val enabled: Boolean = true,
    val transport: String = "streamable-http",
    val command: String = "",
    val auth: String = "token",
    /** Extra request headers sent with every HTTP call. */
    val headers: Map<String, String> = emptyMap(),
    /** Plain HTTP is allowed only for a local server, and only with this opt-in. */
    val allowLocalHttp: Boolean = false,
    /** Tool names the agent may call; null allows every tool. */
    val allowedTools: List<String>? = null,
    /** Cost budget per task; null is unlimited. */
    val maxCostUnits: Long? = null,
    val previewChars: Int = 4_000,
    val trust: String = "restricted",
    /** Per-call timeout; null uses the endpoint's default. */
    val timeoutSec: Int? = null,
)
