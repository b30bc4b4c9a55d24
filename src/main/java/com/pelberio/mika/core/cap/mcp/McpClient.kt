/*
 * Turns remote MCP tool descriptors into agent tools and runs their calls. Annotations map to an
 * approval risk, checked from most to least severe, and a failing constructor becomes a
 * failed-tool placeholder with a short reason instead of an exception. Each call first charges the
 * shared budget, then runs. Text longer than the preview limit is saved to the result store, and
 * only a prefix goes back. The returned text is always marked untrusted, both in the JSON content
 * and in the observation.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.action.Risk
import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Conservative approval mapping only: destructive is irreversible; open-world
 * is external; read-only is a normal read only when annotations are trusted;
 * anything else is a change.
 */
internal fun mcpApprovalRisk(
    a: McpAnnotations,
    trust: McpTrust = McpTrust.TrustAnnotations,
): Risk = when {
    // Destructive is checked first, so a tool marked both destructive and read-only still counts
    // as Irreversible.
    a.destructiveHint == true -> Risk(ActionRisk.Irreversible)
    a.openWorldHint == true -> Risk(ActionRisk.External)
    // A read-only hint lowers the risk to Read only under TrustAnnotations; under any other trust
    // it falls through to Change.
    a.readOnlyHint == true && trust == McpTrust.TrustAnnotations -> Risk(ActionRisk.Read)
    else -> Risk(ActionRisk.Change)
}

/**
 * Build one failed tool or one live tool.
 */
fun assembleMcpTool(
    capability: String,
    endpoint: McpEndpoint,
    descriptor: McpToolDescriptor,
    assemble: () -> AgentTool,
): McpToolAssembly {
    // Any Exception thrown by assemble is caught, so one bad descriptor yields a failed tool
    // instead of aborting the build of the others.
    return try {
        McpToolAssembly(tool = assemble())
    } catch (e: Exception) {
        val reason = mcpAssemblyReason(e)
        McpToolAssembly(
            tool = McpFailedTool(
                capability = capability,
                serverId = endpoint.serverId,
                descriptor = descriptor,
                reason = reason,
            ),
            failure = "tool '${descriptor.name}': $reason",
        )
    }
}

/**
 * One diagnostic token + bounded message; causes are not included.
 */
internal fun mcpAssemblyReason(e: Exception): String {
    // Anonymous classes have no simple name, so the fallback keeps the type token non-empty.
    val type = e::class.simpleName ?: "Exception"
    val message = e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""
    // For example, IllegalStateException("bad\n  schema") becomes "IllegalStateException: bad
    // schema": whitespace runs collapse to one space, and the result is capped at 500 characters.
    return "$type$message"
        .replace(Regex("\\s+"), " ")
        .take(500)
}

internal fun mcpToolName(serverId: String, toolName: String): String {
    // Every character outside ASCII letters, digits and underscore becomes '_', so server "my-srv"
    // and tool "get.item" give "mcp_my_srv__get_item"; distinct inputs can collide.
    val server = serverId.replace(Regex("[^A-Za-z0-9_]"), "_")
    val tool = toolName.replace(Regex("[^A-Za-z0-9_]"), "_")
    return "mcp_${server}__${tool}"
}

internal suspend fun mcpExecution(
    capability: String,
    serverId: String,
    storeName: String,
    budget: McpBudget,
    costUnits: Long,
    resultStore: McpResultStore?,
    previewChars: Int,
    call: suspend () -> McpResult,
): ToolExecution {
    // The budget is charged before the call, so a refused charge means the remote call never runs.
    if (!budget.charge(costUnits)) {
        return ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", "mcp_cost_limit")
        })
    }
    val result = call()
    val truncated = result.text.length > previewChars
    // Text is saved only when it exceeds previewChars; with no store, or a null id from save, the
    // call reports an error instead of a silent cut.
    val artifactId = if (truncated) resultStore?.save(serverId, storeName, result.text) else null
    if (truncated && artifactId == null) {
        return ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", "mcp_result_too_large")
        })
    }
    val firstResult = if (truncated) {
        result.text.take(previewChars)
    } else {
        result.text
    }
    return ToolExecution(
        content = buildJsonObject {
            // ok follows the remote isError flag; the content carries the wrapped text, while the
            // observation gets the raw preview tagged Untrusted.
            put("ok", !result.isError)
            put("text", Untrusted.wrap(firstResult))
            artifactId?.let { put("fullResult", it) }
            if (truncated) put("truncated", true)
        },
        observations = listOf(
            Observation(
                kind = ObsKind.Output,
                trust = Trust.Untrusted,
                text = firstResult,
                source = capability,
            )
        ),
    )
}
