package com.pelberio.mika.core.cap.web

import kotlinx.serialization.json.JsonElement

/** A read script's answer on a page. */
sealed class EvalJs {
    data class Ok(val value: JsonElement, val truncated: Boolean = false) : EvalJs()
    data class Failed(val code: String, val message: String) : EvalJs()
}
