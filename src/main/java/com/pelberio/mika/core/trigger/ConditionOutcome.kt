package com.pelberio.mika.core.trigger

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** What a condition check found. */
sealed class ConditionOutcome {
    data class Checked(val met: Boolean, val note: String? = null) : ConditionOutcome()
    data class Error(val reason: String) : ConditionOutcome()

    companion object {
        private val OBJECT = Regex("\\{[\\s\\S]*}")

        /** Reads the check run's answer: a JSON object `{"met": true|false, "note": "..."}`. */
        fun parse(answer: String): ConditionOutcome {
            val o = OBJECT.find(answer)?.value
                ?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
                ?: return Error("the check gave no verdict")
            val met = (o["met"] as? JsonPrimitive)?.booleanOrNull ?: return Error("the check gave no verdict")
            return Checked(met, (o["note"] as? JsonPrimitive)?.contentOrNull)
        }
    }
}
