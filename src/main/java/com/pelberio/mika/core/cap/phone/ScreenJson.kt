package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.uistate.ScreenSnapshot
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A snapshot's elements as the model reads them: ref, role, name, value and 0-999 bounds. */
internal fun elementsJson(s: ScreenSnapshot): JsonArray = JsonArray(s.elements.filter { it.meaningful }.map { e ->
    buildJsonObject {
        put("ref", e.ref)
        if (e.role.isNotEmpty()) put("role", e.role)
        if (e.name.isNotEmpty()) put("name", e.name)
        e.value?.let { put("value", it) }
        e.hint?.let { put("hint", it) }
        if (e.editable) put("editable", true)
        if (!e.enabled) put("disabled", true)
        if (e.focused) put("focused", true)
        put("bounds", JsonArray(e.bounds.map { JsonPrimitive(it) }))
    }
})

/** The header of a screen read: snapshot id, app, keyboard and partial-tree flags. */
internal fun screenHead(s: ScreenSnapshot): JsonObject = buildJsonObject {
    put("snapshotId", s.snapshotId)
    s.packageName?.let { put("package", it) }
    if (s.keyboardVisible) put("keyboard", true)
    if (s.isPartial) put("partial", true)
    if (s.protected) put("protected", true)
}
