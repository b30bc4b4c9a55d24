package com.pelberio.mika.core.tool

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Result helpers shared by the tools.

/** A result object that starts with ok=true. */
fun okObj(build: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject { put("ok", true); build() }

fun ok(build: JsonObjectBuilder.() -> Unit = {}): ToolExecution = ToolExecution(okObj(build))

fun fail(code: String, message: String, retryable: Boolean = true): ToolExecution = ToolExecution(buildJsonObject {
    put("ok", false); put("error", code); put("message", message); put("retryable", retryable)
})

/** A failure that carries only its code. */
fun failCode(code: String): ToolExecution = ToolExecution(buildJsonObject { put("ok", false); put("error", code) })

private val argsJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** A call's argument text as an object; blank or malformed text is an empty object. */
fun parseArgs(json: String?): JsonObject {
    if (json.isNullOrBlank()) return JsonObject(emptyMap())
    return runCatching { argsJson.parseToJsonElement(json) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())
}
