package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.tool.AgentTool

/**
 * A throwing provider would otherwise abort the assembly and discard every later
 * capability. Keeping the failed server as an unavailable capability records that specific source
 * without giving the model invocable tools.
 */
internal class McpFailedCapability(
    override val id: String,
    private val serverId: String,
    private val reason: String,
) : Capability {
    /**
     * The reason also shows in the prompt section, so status and prompt report the same cause.
     */
    override fun status(): CapabilityStatus.Unavailable = CapabilityStatus.Unavailable(
        "MCP server '$serverId' could not be assembled: $reason",
    )

    /**
     * No tools, so the model has nothing from this server to call.
     */
    override fun tools(): List<AgentTool> = emptyList()

    /**
     * This section tells the model why these tools are missing and that the other capabilities
     * still work.
     */
    override fun sections(env: PromptEnv): List<String> = listOf(
        "MCP server '$serverId' could not be assembled: $reason. Its tools are unavailable; other capabilities remain available.",
    )
}
