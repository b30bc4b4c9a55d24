/*
 * Turns one MCP server into agent tools when the object is built. The tool list is fetched once,
 * filtered and wrapped, and the optional resource and prompt tools are then added. Every proxied
 * and synthetic tool receives the same budget instance. Failures gathered during init are the only
 * input to status() and sections(). After construction, tools() just returns the fixed list and
 * makes no endpoint calls.
 */
package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolDef
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * One MCP server presented as capability [id], reached through the connection's [McpEndpoint].
 *
 * The server's tools are listed at construction, intersected with the connection's
 * `allowed_tools` when set, and proxied. Where the server lists resources or prompts,
 * a `resource_read` and a `prompt_get` tool are added automatically, unless the server
 * already has a tool of the same name. Tools that fail to assemble are reported through
 * [status] and [sections].
 */
class McpCapability(
    connection: McpConnection,
    override val id: String,
) : Capability {
    private val endpoint = connection.endpoint
    /**
     * A single instance is handed to every tool built below, so cost units are counted across the
     * whole server rather than per tool.
     */
    private val budget = McpBudget(connection.maxCostUnits)
    private val descriptors =
        endpoint.tools().filter { connection.allowedTools?.contains(it.name) != false }
    /**
     * Names are compared after sanitizing. A server tool named "resource-read" becomes
     * "resource_read" here and suppresses the synthetic tool of that name.
     */
    private val serverToolNames = descriptors.map { sanitize(it.name) }.toSet()
    /**
     * Written only during init and read afterwards by status() and sections().
     */
    private val assemblyFailures = mutableListOf<String>()
    private val builtTools: List<AgentTool>

    init {
        val built = mutableListOf<AgentTool>()
        descriptors.forEach { descriptor ->
            val assembled =
                assembleMcpTool(id, endpoint, descriptor) {
                    McpClientTool(
                        capability = id,
                        endpoint = endpoint,
                        descriptor = descriptor,
                        budget = budget,
                        resultStore = connection.resultStore,
                        previewChars = connection.previewChars,
                        trust = connection.trust,
                    )
                }
            // The assembled tool is added even when a failure message comes back. The message is
            // recorded and the loop goes on to the next descriptor.
            built += assembled.tool
            assembled.failure?.let(assemblyFailures::add)
        }
        // Each synthetic tool has its own try. A throwing resources() or prompts() call then
        // degrades only that tool and does not abort construction.
        try {
            resourceTool(connection)?.let(built::add)
        } catch (e: Exception) {
            assemblyFailures += "resource_read: ${mcpAssemblyReason(e)}"
        }
        try {
            promptTool(connection)?.let(built::add)
        } catch (e: Exception) {
            assemblyFailures += "prompt_get: ${mcpAssemblyReason(e)}"
        }
        // Assigned once at the end of init. The list is not changed afterwards.
        builtTools = built
    }

    /**
     * Failures are joined with "; ". For example, "x" and "resource_read: y" become "x;
     * resource_read: y".
     */
    override fun status(): CapabilityStatus =
        if (assemblyFailures.isEmpty()) {
            CapabilityStatus.Available
        } else {
            CapabilityStatus.Degraded(assemblyFailures.joinToString("; "))
        }

    override fun tools(): List<AgentTool> = builtTools

    /**
     * Adds a single prompt section, and only when degraded. Each failure becomes a "- " line under
     * the server header.
     */
    override fun sections(env: PromptEnv): List<String> =
        if (assemblyFailures.isEmpty()) {
            emptyList()
        } else {
            listOf(
                "MCP server '${endpoint.serverId}' was only partially assembled. Other tools remain available.\n" +
                    assemblyFailures.joinToString("\n") { "- $it" },
            )
        }

    private fun resourceTool(connection: McpConnection): AgentTool? {
        val resources = endpoint.resources()
        // Returns null when there are no resources or when a server tool already sanitizes to
        // resource_read.
        if (resources.isEmpty() || "resource_read" in serverToolNames) return null
        // At most the first 30 URIs are listed, separated by the default ", ".
        val available = resources.take(30).joinToString { it.uri }
        // The name is mcp_<sanitized serverId>__resource_read, and both descriptions are cut to
        // 4000 characters. A missing or JSON-null uri reaches readResource as an empty string.
        return McpSyntheticTool(
            capabilityId = id,
            serverId = endpoint.serverId,
            def =
                ToolDef(
                    name = "mcp_${sanitize(endpoint.serverId)}__resource_read",
                    description = "Read a resource from the MCP server. Available: $available".take(4000),
                    props =
                        mapOf(
                            "uri" to
                                buildJsonObject {
                                    put("type", "string")
                                    put("description", "Resource URI from the list: $available".take(4000))
                                },
                        ),
                    required = listOf("uri"),
                ),
            budget = budget,
            resultStore = connection.resultStore,
            previewChars = connection.previewChars,
            label = "resource_read",
        ) { args -> endpoint.readResource(args["uri"]?.jsonPrimitive?.contentOrNull ?: "") }
    }

    private fun promptTool(connection: McpConnection): AgentTool? {
        val prompts = endpoint.prompts()
        // Same rule as resourceTool: no prompts, or a server tool already sanitizing to
        // prompt_get, yields null.
        if (prompts.isEmpty() || "prompt_get" in serverToolNames) return null
        val available = prompts.take(30).joinToString { it.name }
        // A missing name becomes an empty string. An arguments value that is absent or not a JSON
        // object is replaced by an empty object.
        return McpSyntheticTool(
            capabilityId = id,
            serverId = endpoint.serverId,
            def =
                ToolDef(
                    name = "mcp_${sanitize(endpoint.serverId)}__prompt_get",
                    description = "Get a prompt template from the MCP server. Available: $available".take(4000),
                    props =
                        mapOf(
                            "name" to
                                buildJsonObject {
                                    put("type", "string")
                                    put("description", "Prompt name: $available".take(4000))
                                },
                            "arguments" to
                                buildJsonObject {
                                    put("type", "object")
                                    put(
                                        "description",
                                        "Prompt arguments (see the prompt description on the server)",
                                    )
                                },
                        ),
                    required = listOf("name"),
                ),
            budget = budget,
            resultStore = connection.resultStore,
            previewChars = connection.previewChars,
            label = "prompt_get",
        ) { args ->
            endpoint.getPrompt(
                name = args["name"]?.jsonPrimitive?.contentOrNull ?: "",
                arguments = args["arguments"] as? JsonObject ?: JsonObject(emptyMap()),
            )
        }
    }

    /**
     * Every character outside A–Z, a–z, 0–9 and underscore becomes an underscore, so
     * "my-server.v2" becomes "my_server_v2".
     */
    private fun sanitize(name: String): String = name.replace(Regex("[^A-Za-z0-9_]"), "_")
}
