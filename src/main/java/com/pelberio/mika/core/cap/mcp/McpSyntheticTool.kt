package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonObject

/** A tool the client adds for a server's resources or prompts: reads through [call], under the server's budget. */
internal class McpSyntheticTool(
    private val capabilityId: String,
    private val serverId: String,
    override val def: ToolDef,
    private val budget: McpBudget,
    private val resultStore: McpResultStore?,
    private val previewChars: Int,
    override val label: String,
    private val call: suspend (JsonObject) -> McpResult,
) : AgentTool {
    override val capability: String get() = capabilityId
    override val verb: Verb = Verb.Interact
    override val risk: Risk = Risk.Read
    override val offScreen: Boolean = true

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = mcpExecution(
        capability = capabilityId,
        serverId = serverId,
        storeName = label,
        budget = budget,
        costUnits = 1L,
        resultStore = resultStore,
        previewChars = previewChars,
    ) { call(a.o) }
}
