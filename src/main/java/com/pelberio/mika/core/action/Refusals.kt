package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.guard.GuardVerdict
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The result a refused call hands back, by refusal code. */
object Refusals {
    /** Full results tell the model what to do next; short ones suit script callers. */
    enum class Style { Full, Short }

    private val MESSAGES = mapOf(
        "guard_stopped" to "The action guard stopped this task; no more actions can run.",
        "guard_warning" to "The action guard raised a warning, so this action was not run.",
        "own_app" to "This action would operate xingling itself, which is not allowed.",
        "approval_unavailable" to "This action cannot be undone and nobody can approve it in this run, so it was not run.",
        "confirmation_required" to "This action cannot be undone. Ask the user with request_confirmation first, then repeat it.",
        "confirmation_mismatch" to "This action does not match what the user confirmed. Confirm this exact action first.",
        "target_unresolved" to "It is not clear which element this would act on. Read the screen again and name the target.",
    )

    fun content(code: String, style: Style, before: List<GuardVerdict>, hit: Irreversible?, mismatch: String?): JsonObject =
        buildJsonObject {
            put("ok", false)
            put("error", code)
            put("retryable", code != "guard_stopped" && code != "own_app" && code != "approval_unavailable")
            if (style == Style.Full) {
                put("message", MESSAGES[code] ?: code)
                hit?.let {
                    put("action", it.request.action)
                    put("app", it.request.app)
                    it.request.target?.let { t -> put("target", t) }
                    it.request.amount?.let { a -> put("amount", a) }
                }
                mismatch?.let { put("mismatch", it) }
                if (before.isNotEmpty()) put("guard", JsonArray(before.map { it.toJson() }))
            }
        }
}
