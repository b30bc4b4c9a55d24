/*
 * Stands in for an MCP tool that could not be assembled, so it still appears under its usual name
 * while every call fails the same way. The message built from the reason is shared by the
 * description and by each call's result.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class McpFailedTool(
    override val capability: String,
    private val serverId: String,
    private val descriptor: McpToolDescriptor,
    reason: String,
) : AgentTool {
    private val message =
        "MCP tool '${descriptor.name}' on server '$serverId' could not be assembled: $reason"

    /**
     * Trimming drops the leading blank lines when the descriptor's description is empty.
     */
    override val def = ToolDef(
        name = mcpToolName(serverId, descriptor.name),
        description = "${descriptor.description}\n\nUnavailable: $message".trim(),
    )

    override val verb: Verb = Verb.Interact

    override val risk: Risk = Risk.Read

    override val approvalRisk = com.pelberio.mika.core.action.Risk(ActionRisk.Read)

    override val offScreen = true

    /**
     * Ignores args and context and always returns the same failure object, marked not recoverable.
     */
    override suspend fun execute(args: Args, ctx: ToolContext) = ToolExecution(
        buildJsonObject {
            put("ok", false)
            put("error", "mcp_tool_assembly_failed")
            put("server", serverId)
            put("tool", descriptor.name)
            put("message", message)
            put("recoverable", false)
        },
    )
}
