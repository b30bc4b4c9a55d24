package com.pelberio.mika.core.tool

import com.pelberio.mika.core.gate.ConfirmationRequest

/** What a tool asks of the user before its result stands. */
sealed class Outcome {
    data class Confirm(val request: ConfirmationRequest) : Outcome()
    data class Input(val prompt: String, val options: List<String> = emptyList()) : Outcome()
    data class Takeover(
        val reason: String,
        val app: String? = null,
        val item: String? = null,
        val amount: String? = null,
        val address: String? = null,
    ) : Outcome()
    data class Failure(val message: String) : Outcome()
}
