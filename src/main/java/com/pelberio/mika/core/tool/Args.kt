package com.pelberio.mika.core.tool

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** A tool call's arguments with typed, checked readers; every misfit throws [ArgError]. */
class Args(val o: JsonObject) {
    private fun prim(key: String, kind: String): JsonPrimitive? = when (val v = o[key]) {
        null, JsonNull -> null
        is JsonPrimitive -> v
        else -> throw ArgError(key, "must be $kind")
    }

    /** A string; blank counts as missing. Longer than [max] characters is an error. */
    fun str(key: String, max: Int = Int.MAX_VALUE): String? {
        val p = prim(key, "a string") ?: return null
        if (!p.isString) throw ArgError(key, "must be a string")
        val s = p.content
        if (s.isBlank()) return null
        if (s.length > max) throw ArgError(key, "must be at most $max characters")
        return s
    }

    /** A string of [min]..[max] characters; an empty string is kept when [min] is 0. */
    fun str(key: String, min: Int, max: Int): String? {
        val p = prim(key, "a string") ?: return null
        if (!p.isString) throw ArgError(key, "must be a string")
        val s = p.content
        if (s.length < min || s.length > max) throw ArgError(key, "must be $min-$max characters")
        return s
    }

    /** A whole number within [min]..[max]; numbers sent as strings are read too. */
    fun int(key: String, min: Int, max: Int): Int? {
        val p = prim(key, "an integer") ?: return null
        if (p.isString && p.content.isBlank()) return null
        val d = p.content.trim().toDoubleOrNull() ?: throw ArgError(key, "must be an integer")
        if (d != Math.floor(d) || d.isInfinite()) throw ArgError(key, "must be an integer")
        if (d < min || d > max) throw ArgError(key, "must be between $min and $max")
        return d.toInt()
    }

    fun int_(key: String, min: Int, max: Int): Int? = int(key, min, max)

    fun bool(key: String, default: Boolean): Boolean {
        val p = prim(key, "true or false") ?: return default
        return p.booleanOrNull ?: when (p.content.lowercase()) {
            "true" -> true
            "false" -> false
            else -> throw ArgError(key, "must be true or false")
        }
    }

    /** A list of strings with [min]..[max] items, each at most [itemMax] characters. */
    fun strList(key: String, min: Int, max: Int, itemMax: Int = Int.MAX_VALUE): List<String>? {
        val v = o[key] ?: return null
        if (v == JsonNull) return null
        val arr = v as? JsonArray ?: throw ArgError(key, "must be an array of strings")
        val items = arr.map {
            val p = it as? JsonPrimitive
            if (p == null || !p.isString) throw ArgError(key, "must be an array of strings")
            if (p.content.length > itemMax) throw ArgError(key, "items must be at most $itemMax characters")
            p.content
        }
        if (items.size < min || items.size > max) throw ArgError(key, "must have $min-$max items")
        return items
    }

    /** The element ref of the call (`ref`), shaped like `@e3` or a plain id. */
    fun ref(key: String = "ref"): String? = str(key, max = 64)

    /** A 0-999 screen coordinate. */
    fun coord(key: String): Int? = int(key, 0, 999)

}
