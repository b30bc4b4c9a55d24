package com.pelberio.mika.settings

import com.pelberio.mika.core.cap.mcp.McpConnection

/**
 * The servers one pass connected to, plus the [failures] (server id to reason) of those that did
 * not. [close] closes every opened endpoint, once.
 */
class McpConnections(
    val connections: List<McpConnection>,
    private val close: () -> Unit,
    val failures: List<Pair<String, String>> = emptyList(),
) : AutoCloseable {
    override fun close() = close.invoke()
}
