package com.pelberio.mika.core.guard

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A guard's finding about the run: [code] for the loop, [message] for the model; [stop] ends the run. */
data class GuardVerdict(val code: String, val message: String, val stop: Boolean = false) {
    fun toJson(): JsonObject = buildJsonObject {
        put("code", code); put("message", message); if (stop) put("stop", true)
    }
}
