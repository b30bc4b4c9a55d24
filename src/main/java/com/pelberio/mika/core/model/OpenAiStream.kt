package com.pelberio.mika.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Decodes a Chat Completions event stream: text deltas go to [onText] as they come, reasoning and
 * tool-call fragments are gathered, and [finish] assembles the [ModelReply]. A stream that ends
 * without `[DONE]` or a finish reason was cut off.
 */
class OpenAiStream(
    private val onText: (String) -> Unit,
    private val parseUsage: (JsonElement?) -> Usage?,
    private val thinking: (String, ReasoningVia) -> Part.Thinking,
) {
    private class Call(var id: String = "", var name: String = "", val args: StringBuilder = StringBuilder())

    private val json = Json { ignoreUnknownKeys = true }
    private val text = StringBuilder()
    private val reasoning = StringBuilder()
    private var via: ReasoningVia? = null
    private val calls = sortedMapOf<Int, Call>()
    private var finishReason: String? = null
    private var usage: Usage? = null
    private var done = false

    /** One event payload. */
    fun consume(payload: String) {
        if (payload.trim() == "[DONE]") { done = true; return }
        val root = json.parseToJsonElement(payload).jsonObject
        // An error reported inside the stream, after the 200 status.
        if (root["error"] is JsonObject) throw ModelHttp.openAiError(500, null, payload, "")
        parseUsage(root["usage"])?.let { usage = it }
        val choice = (root["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return
        (choice["finish_reason"] as? JsonPrimitive)?.contentOrNull?.let { finishReason = it }
        val delta = choice["delta"] as? JsonObject ?: choice["message"] as? JsonObject ?: return
        for (v in ReasoningVia.fields) {
            val s = (delta[v.field!!] as? JsonPrimitive)?.contentOrNull
            if (!s.isNullOrEmpty()) { if (via == null) via = v; if (via == v) reasoning.append(s) }
        }
        when (val content = delta["content"]) {
            is JsonPrimitive -> content.contentOrNull?.takeIf { it.isNotEmpty() }?.let { text.append(it); onText(it) }
            is JsonArray -> {
                val chunks = ContentChunks.of(content)
                if (chunks.thinking.isNotEmpty() && (via == null || via == ReasoningVia.ThinkingChunks)) {
                    via = ReasoningVia.ThinkingChunks
                    reasoning.append(chunks.thinking)
                }
                if (chunks.text.isNotEmpty()) { text.append(chunks.text); onText(chunks.text) }
            }
            else -> Unit
        }
        (delta["tool_calls"] as? JsonArray)?.forEach { el ->
            val c = el as? JsonObject ?: return@forEach
            val index = (c["index"] as? JsonPrimitive)?.intOrNull ?: calls.size
            val call = calls.getOrPut(index) { Call() }
            (c["id"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { call.id = it }
            val fn = c["function"] as? JsonObject ?: return@forEach
            (fn["name"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { call.name = it }
            (fn["arguments"] as? JsonPrimitive)?.contentOrNull?.let { call.args.append(it) }
        }
    }

    /** The whole reply once the stream ended. */
    fun finish(): ModelReply {
        if (!done && finishReason == null) throw ModelError.StreamCut()
        val parts = mutableListOf<Part>()
        via?.let { v -> if (reasoning.isNotEmpty()) parts += thinking(reasoning.toString(), v) }
        if (text.isNotEmpty()) parts += Part.Text(text.toString())
        calls.values.forEachIndexed { i, c ->
            if (c.name.isEmpty()) throw ModelError.BadResponse("工具调用缺少 name")
            parts += Part.ToolCall(c.id.ifEmpty { "call_$i" }, c.name, c.args.toString().ifBlank { "{}" })
        }
        val stop = when (finishReason) {
            "tool_calls", "function_call" -> StopReason.ToolUse
            "length" -> StopReason.MaxTokens
            "stop" -> if (calls.isNotEmpty()) StopReason.ToolUse else StopReason.EndTurn
            else -> if (calls.isNotEmpty()) StopReason.ToolUse else if (done) StopReason.EndTurn else StopReason.Other
        }
        return LeakedToolMarkup.repair(ModelReply(parts, stop, usage))
    }
}
