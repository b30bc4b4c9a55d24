package com.pelberio.mika.core.settings

/** The few app settings Mika may read and change for the user when asked. */
interface SelfConfig {
    /** One setting: its [key], what people call it, its current [value] and the values it takes. */
    data class Option(val key: String, val label: String, val value: String, val choices: List<String>)

    fun options(): List<Option>

    /** Sets [key] to [value]; null when done, else why not. */
    fun set(key: String, value: String): String?
}
