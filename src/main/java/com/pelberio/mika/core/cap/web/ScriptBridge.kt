package com.pelberio.mika.core.cap.web

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Lets a page script call back into the run (`mika.call(name, args)` in the page). */
fun interface ScriptBridge {
    suspend fun call(name: String, args: JsonObject): JsonElement
}
