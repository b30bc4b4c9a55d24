/*
 * Holds three memory switches in a StateFlow that is loaded from a JSON file at construction and
 * rewritten in full on every update. update() applies the transform to the current value, writes
 * all three switches plus the learnDefaultApplied marker, and only then publishes the result. The
 * lock stops concurrent transforms from losing each other's changes.
 */
package com.pelberio.mika.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/** 记忆三开关：单文件 JSON + StateFlow。 */
class MemorySettings(private val file: File) {
    private val _switches = MutableStateFlow(read())
    val switches: StateFlow<MemorySwitches> = _switches.asStateFlow()

    @Synchronized fun update(transform: (MemorySwitches) -> MemorySwitches) {
        val next = transform(_switches.value)
        file.parentFile?.mkdirs()
        file.writeText(buildJsonObject {
            put("useMemory", next.useMemory)
            put("autoRemember", next.autoRemember)
            put("learnSkills", next.learnSkills)
            // After any update the marker is true, so later reads take learnSkills from disk
            // instead of the default.
            put(LEARN_DEFAULT_APPLIED, true)
        }.toString())
        // Publishing last means a failed write throws and leaves the flow unchanged.
        _switches.value = next
    }

    private fun read(): MemorySwitches {
        val o = runCatching { Json.parseToJsonElement(file.readText()) as? JsonObject }.getOrNull() ?: return MemorySwitches()
        val d = MemorySwitches()
        // 文件里没有 learnDefaultApplied 标记（update() 从未写过）时，learnSkills 一律取默认值，不读盘上的值。
        return MemorySwitches(
            useMemory = o.readBoolean("useMemory", d.useMemory),
            autoRemember = o.readBoolean("autoRemember", d.autoRemember),
            learnSkills = if (o.readBoolean(LEARN_DEFAULT_APPLIED, false)) o.readBoolean("learnSkills", d.learnSkills) else d.learnSkills,
        )
    }

    /**
     * A missing key, a non-primitive value or non-boolean text such as "yes" all fall back to d.
     */
    private fun JsonObject.readBoolean(k: String, d: Boolean) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: d

    private companion object {
        const val LEARN_DEFAULT_APPLIED = "learnDefaultApplied"
    }
}
