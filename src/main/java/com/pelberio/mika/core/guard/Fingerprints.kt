package com.pelberio.mika.core.guard

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest

/** A hash of what a list of screen elements shows, ignoring refs and snapshot ids; null for no elements. */
fun elementsHash(elements: JsonArray?): String? {
    if (elements == null || elements.isEmpty()) return null
    val text = elements.joinToString("\n") { e ->
        val o = e as? JsonObject ?: return@joinToString e.toString()
        JsonObject(o - setOf("ref", "snapshotId", "id")).toString()
    }
    return sha(text)
}

/** A hash of a result's content, ignoring ids, timings and snapshot ids. */
fun resultFingerprint(content: JsonObject): String =
    sha(JsonObject(content - VOLATILE).toString())

private val VOLATILE = setOf("snapshotId", "elapsedMs", "waitMs", "at", "time", "shot")

private fun sha(text: String): String = MessageDigest.getInstance("SHA-256")
    .digest(text.toByteArray()).take(12).joinToString("") { "%02x".format(it) }

internal fun JsonObject.okFalse(): Boolean = this["ok"] == JsonPrimitive(false)
