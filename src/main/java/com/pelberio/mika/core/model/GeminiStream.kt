package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Decodes a `streamGenerateContent?alt=sse` stream: each event is a whole response chunk, read
 * with the model's own [parse]. Text goes to [onText] as it comes; parts, the last finish reason
 * and the last usage make up the reply at [finish].
 */
class GeminiStream(
    private val onText: (String) -> Unit,
    private val parse: (String) -> ModelReply,
    private val parseUsage: (JsonElement?) -> Usage?,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val parts = mutableListOf<Part>()
    private val ids = HashSet<String>()
    private var stop: StopReason? = null
    private var usage: Usage? = null

    /** One event payload. */
    fun accept(payload: String) {
        val root = json.parseToJsonElement(payload) as? JsonObject ?: throw ModelError.BadResponse("事件不是 JSON 对象")
        parseUsage(root["usageMetadata"])?.let { usage = it }
        // A chunk carrying only usage (no candidates) adds no parts.
        if ((root["candidates"] as? JsonArray).isNullOrEmpty() && root["promptFeedback"] == null) return
        val chunk = parse(payload)
        for (p in chunk.parts) when (p) {
            is Part.Text -> {
                onText(p.text)
                val last = parts.lastOrNull()
                if (last is Part.Text) parts[parts.size - 1] = Part.Text(last.text + p.text) else parts += p
            }
            is Part.Thinking -> {
                val last = parts.lastOrNull()
                if (last is Part.Thinking && p.opaque == null) parts[parts.size - 1] = last.copy(text = last.text + p.text) else parts += p
            }
            is Part.ToolCall -> {
                // Ids made up per chunk may repeat across chunks; renumber those.
                val id = if (ids.add(p.id)) p.id else "gemini-${ids.size}-${p.name}".also { ids.add(it) }
                parts += p.copy(id = id)
            }
            else -> parts += p
        }
        if ((root["candidates"] as? JsonArray)?.firstOrNull()?.let { (it as? JsonObject)?.get("finishReason") } != null) {
            stop = chunk.stop
        }
    }

    /** The whole reply; a stream that never gave a finish reason was cut off. */
    fun finish(): ModelReply {
        val s = stop ?: throw ModelError.StreamCut()
        val calls = parts.any { it is Part.ToolCall }
        return ModelReply(parts.toList(), if (calls && s == StopReason.EndTurn) StopReason.ToolUse else s, usage)
    }
}
