/*
 * Exposes one remote MCP tool as an AgentTool. Its definition comes from the descriptor's JSON
 * input schema, and its risk and approval level come from the descriptor's annotations through
 * mcpApprovalRisk. Execution hands off to mcpExecution, which charges the shared budget, calls the
 * endpoint under the remote tool name, and trims or stores large results.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.action.Risk
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import com.pelberio.mika.core.tool.Risk as ToolRisk

/** Live MCP tool; its name derives from the server id and the remote tool name. */
internal class McpClientTool(
    override val capability: String,
    private val endpoint: McpEndpoint,
    private val descriptor: McpToolDescriptor,
    private val budget: McpBudget,
    private val resultStore: McpResultStore?,
    private val previewChars: Int,
    trust: McpTrust,
) : AgentTool {
    private val schema = descriptor.inputSchema
    private val approval = mcpApprovalRisk(descriptor.annotations, trust)
    /**
     * A missing or wrongly typed "properties" or "required" entry gives an empty map or list, and
     * non-string required entries are dropped.
     */
    override val def: ToolDef = ToolDef(
        name = mcpToolName(endpoint.serverId, descriptor.name),
        description  =  descriptor.description,
        props = (schema["properties"] as? JsonObject)?.mapValues {
            // A property whose schema is not a JSON object becomes an empty object, so every prop
            // maps to a JsonObject.
            it.value as? JsonObject ?: JsonObject(emptyMap())
        } ?: emptyMap(),
        required = (schema["required"] as? JsonArray)?.mapNotNull {
            (it as? JsonPrimitive)
                ?.takeIf(JsonPrimitive::isString)
                ?.content
        } ?: emptyList(),
    )
    override val verb: Verb = Verb.Interact
    /**
     * Read maps to Read and Change to Write; Irreversible and External both become External.
     */
    override val risk: ToolRisk = when (approval.level) {
        ActionRisk.Read -> ToolRisk.Read
        ActionRisk.Change -> ToolRisk.Write
        else -> ToolRisk.External
    }
    override val approvalRisk: Risk = approval
    override val offScreen: Boolean = true
    /**
     * Only tools whose risk is above Read are logged.
     */
    override val logged: Boolean = risk != ToolRisk.Read

    override suspend fun execute(
        a: Args,
        ctx: ToolContext,
    ): ToolExecution = mcpExecution(
        capability = capability,
        serverId = endpoint.serverId,
        storeName = descriptor.name,
        budget = budget,
        costUnits = descriptor.estimatedCostUnits,
        resultStore = resultStore,
        previewChars = previewChars,
    ) {
        // The raw argument object a.o goes straight to the endpoint, and each call is charged the
        // descriptor's estimated cost before it runs.
        endpoint.call(descriptor.name, a.o)
    }
}
