package com.pelberio.mika.core.tool

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

// JSON-schema builders for tool parameters.

fun str(description: String, enum: List<String>? = null): JsonObject = buildJsonObject {
    put("type", "string"); put("description", description)
    enum?.let { put("enum", JsonArray(it.map(::JsonPrimitive))) }
}

fun int(description: String, min: Int, max: Int = Int.MAX_VALUE): JsonObject = buildJsonObject {
    put("type", "integer"); put("description", description); put("minimum", min); put("maximum", max)
}

fun int_(description: String, min: Int, max: Int = Int.MAX_VALUE): JsonObject = int(description, min, max)

fun bool(description: String): JsonObject = buildJsonObject {
    put("type", "boolean"); put("description", description)
}

fun strArray(description: String, maxItems: Int): JsonObject = buildJsonObject {
    put("type", "array"); put("description", description); put("maxItems", maxItems)
    put("items", buildJsonObject { put("type", "string") })
}

/** A primitive argument as text, or null when it is absent or not a primitive. */
fun argStr(o: JsonObject, key: String): String? = (o[key] as? JsonPrimitive)?.contentOrNull

/** An Android package name such as `com.example.app`. */
val PACKAGE_NAME_RE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

/** A page element ref such as `@e3`. */
val PAGE_REF_RE = Regex("@e[0-9]+")
