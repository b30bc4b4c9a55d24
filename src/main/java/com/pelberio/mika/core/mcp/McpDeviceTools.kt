package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.toJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The device tools of the MCP surface: read the lock state, and unlock the phone. */
class McpDeviceTools(private val device: DeviceAccess) {
    val tools: List<McpTaskTools.Tool> = listOf(
        McpTaskTools.Tool(
            STATE,
            "Reads whether the phone is awake, locked and ready for a task, and whether remote unlock is set up.",
            EMPTY,
            readOnly = true,
        ),
        McpTaskTools.Tool(
            UNLOCK,
            "Wakes the phone and unlocks it with the credential the user stored for remote access. " +
                "One attempt per stored credential; a failure must be fixed on the phone.",
            EMPTY,
            readOnly = false,
        ),
    )

    suspend fun call(name: String, args: JsonObject): JsonObject {
        if (args.isNotEmpty()) throw McpTaskTools.ToolError("$name takes no arguments")
        return when (name) {
            STATE -> device.state().toJson()
            UNLOCK -> device.unlock().toJson()
            else -> throw McpTaskTools.ToolError("Unknown tool: $name")
        }
    }

    companion object {
        const val STATE = "mika_device_state"
        const val UNLOCK = "mika_unlock_device"
        private val EMPTY = buildJsonObject {
            put("type", "object")
            put("properties", JsonObject(emptyMap()))
            put("additionalProperties", false)
        }
    }
}
