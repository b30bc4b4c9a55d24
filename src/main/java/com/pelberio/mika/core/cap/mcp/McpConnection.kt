package com.pelberio.mika.core.cap.mcp

/** One MCP server's runtime wiring: its transport, preview, result store, budget,
 *  trust tier, and allowlist. */
data class McpConnection(
    val endpoint: McpEndpoint,
    val resultStore: McpResultStore? = null,
    val maxCostUnits: Long? = null,
    val previewChars: Int = 4_000,
    val trust: McpTrust = McpTrust.Restricted,
    val allowedTools: Set<String>? = null,
) {
    /**
     * Construction fails on a zero or negative preview size or a negative budget; a null budget
     * and a zero budget both pass.
     */
    init {
        require(previewChars > 0 && (maxCostUnits == null || maxCostUnits >= 0))
    }
}
