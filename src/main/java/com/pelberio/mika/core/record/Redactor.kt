package com.pelberio.mika.core.record

import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Takes secrets out of what the run record keeps: typed text of secret calls, key-like values,
 * long digit runs (card and phone numbers), e-mail addresses and bearer tokens.
 */
object Redactor {
    const val MASK = "***"

    /** Argument names whose values are never kept. */
    private val SECRET_KEYS = setOf("password", "pin", "code", "otp", "token", "secret", "apikey", "api_key", "key", "cookie")
    /** Argument names that carry typed text. */
    private val TEXT_KEYS = setOf("text", "value", "content", "answer")

    private val BEARER = Regex("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]{8,}")
    private val KEY_VALUE = Regex("(?i)\\b(api[_-]?key|token|secret|password|passwd|pwd|authorization)(\\s*[:=]\\s*)\\S+")
    private val LONG_KEY = Regex("\\b(sk|pk|rk|ghp|gho|xox[abp])[-_][A-Za-z0-9_-]{12,}\\b")
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val DIGITS = Regex("(?<![0-9])(?:[0-9][ -]?){10,19}[0-9](?![0-9])")

    /** Free text with its secrets masked. */
    fun text(s: String): String {
        var out = BEARER.replace(s) { it.groupValues[1] + MASK }
        out = KEY_VALUE.replace(out) { it.groupValues[1] + it.groupValues[2] + MASK }
        out = LONG_KEY.replace(out, MASK)
        out = EMAIL.replace(out, "<email>")
        out = DIGITS.replace(out, "<number>")
        return out
    }

    /** Page data (read text, form values) with its secrets masked; the same as [text]. */
    fun pageData(s: String): String = text(s)

    /**
     * A call's arguments as kept in the record: secret keys always masked; when [secret], the
     * typed text too; everything else through [text]. Null when the JSON is not an object.
     */
    fun args(verb: Verb?, argsJson: String, secret: Boolean): String? {
        val obj = try {
            Json.parseToJsonElement(argsJson.ifBlank { "{}" }) as? JsonObject
        } catch (_: SerializationException) {
            null
        } ?: return null
        val typing = secret || verb == Verb.TypeText && obj.keys.any { it.lowercase() in SECRET_KEYS }
        return JsonObject(obj.mapValues { (k, v) ->
            val key = k.lowercase()
            when {
                key in SECRET_KEYS -> JsonPrimitive(MASK)
                typing && key in TEXT_KEYS -> JsonPrimitive(MASK)
                else -> clean(v)
            }
        }).toString()
    }

    private fun clean(e: JsonElement): JsonElement = when (e) {
        is JsonPrimitive -> if (e.isString) JsonPrimitive(text(e.content)) else e
        is JsonArray -> JsonArray(e.map(::clean))
        is JsonObject -> JsonObject(e.mapValues { (k, v) -> if (k.lowercase() in SECRET_KEYS) JsonPrimitive(MASK) else clean(v) })
    }
}
