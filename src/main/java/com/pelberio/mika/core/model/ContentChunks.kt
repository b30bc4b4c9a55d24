package com.pelberio.mika.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A content array split into its thinking and its text: `{type:"text", text}` chunks are text,
 * `{type:"thinking", thinking:[{type:"text", text}…] | "…"}` chunks are reasoning.
 */
class ContentChunks(val thinking: String, val text: String) {
    companion object {
        fun of(content: JsonArray): ContentChunks {
            val thinking = StringBuilder()
            val text = StringBuilder()
            for (el in content) {
                val o = el as? JsonObject ?: (el as? JsonPrimitive)?.contentOrNull?.let { text.append(it); null } ?: continue
                when ((o["type"] as? JsonPrimitive)?.contentOrNull) {
                    "thinking" -> when (val t = o["thinking"]) {
                        is JsonArray -> t.forEach { c -> ((c as? JsonObject)?.get("text") as? JsonPrimitive)?.contentOrNull?.let(thinking::append) }
                        is JsonPrimitive -> t.contentOrNull?.let(thinking::append)
                        else -> Unit
                    }
                    "text", null -> (o["text"] as? JsonPrimitive)?.contentOrNull?.let(text::append)
                }
            }
            return ContentChunks(thinking.toString(), text.toString())
        }
    }
}
