package com.pelberio.mika.core.cap.web

import kotlinx.serialization.json.JsonElement

/** A page script's run: its result and what it logged, or why it failed. */
sealed class ScriptRun {
    data class Ok(val value: JsonElement, val logs: List<String> = emptyList()) : ScriptRun()
    data class Failed(val code: String, val message: String, val logs: List<String> = emptyList()) : ScriptRun()
}
