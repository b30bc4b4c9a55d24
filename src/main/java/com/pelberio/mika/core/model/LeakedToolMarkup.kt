package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Some gateways fail to parse a model's tool call and pass its markup through as text
 * (`<tool_call>{"name": …, "arguments": {…}}</tool_call>`). [repair] turns such text back into
 * tool calls, when the reply has no real ones.
 */
object LeakedToolMarkup {
    private val BLOCK = Regex("<tool_call>\\s*(\\{.*?\\})\\s*</tool_call>", RegexOption.DOT_MATCHES_ALL)
    private val json = Json { ignoreUnknownKeys = true }

    fun repair(reply: ModelReply): ModelReply {
        if (reply.parts.any { it is Part.ToolCall }) return reply
        val out = mutableListOf<Part>()
        var n = 0
        for (p in reply.parts) {
            if (p !is Part.Text || !p.text.contains("<tool_call>")) { out += p; continue }
            val calls = BLOCK.findAll(p.text).mapNotNull { m ->
                val o = runCatching { json.parseToJsonElement(m.groupValues[1]) }.getOrNull() as? JsonObject ?: return@mapNotNull null
                val name = (o["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                val args = when (val a = o["arguments"] ?: o["parameters"]) {
                    is JsonObject -> a.toString()
                    is JsonPrimitive -> a.contentOrNull ?: "{}"
                    else -> "{}"
                }
                Part.ToolCall("leaked_${n++}", name, args)
            }.toList()
            if (calls.isEmpty()) { out += p; continue }
            val rest = BLOCK.replace(p.text, "").trim()
            if (rest.isNotEmpty()) out += Part.Text(rest)
            out += calls
        }
        if (n == 0) return reply
        return reply.copy(parts = out, stop = StopReason.ToolUse)
    }
}
