package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.cap.mcp.McpCapability
import com.pelberio.mika.core.cap.mcp.McpConnection
import com.pelberio.mika.core.cap.mcp.mcpAssemblyReason
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.run.RunSpec

/**
 * Assembles one external MCP server into a capability. Provider identity is the declared
 * endpoint id, not any protocol-advertised implementation name.
 */
class McpClientProvider(private val connection: McpConnection) : CapabilityProvider {
    /**
     * The "mcp:" prefix keeps server ids apart from other provider ids, which the assembler
     * requires to be distinct.
     */
    override val id: String = "mcp:${connection.endpoint.serverId}"

    /**
     * Only an Exception from construction is turned into a failed capability; an Error still
     * propagates.
     */
    override fun open(spec: RunSpec): Capability = try {
        McpCapability(connection, id)
    } catch (error: Exception) {
        McpFailedCapability(id, connection.endpoint.serverId, mcpAssemblyReason(error))
    }
}
