package com.pelberio.mika.settings

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Whether runs go ahead without asking (autonomous) or stop at each step that needs the user's yes. Kept
 * in [file]; a missing or unreadable file means asking, the safe default.
 */
class ApprovalStore(private val file: File) {
    private val _autonomous = MutableStateFlow(read())
    val autonomous: StateFlow<Boolean> = _autonomous.asStateFlow()

    private fun read(): Boolean = runCatching {
        ((Json.parseToJsonElement(file.readText()) as? JsonObject)?.get(KEY) as? JsonPrimitive)?.booleanOrNull
    }.getOrNull() ?: false

    @Synchronized
    fun setAutonomous(on: Boolean) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(buildJsonObject { put(KEY, on) }.toString())
        check(tmp.renameTo(file)) { "cannot save approval settings" }
        _autonomous.value = on
    }

    private companion object {
        const val KEY = "autonomous"
    }
}
