package com.pelberio.mika.core.agent

/** The last check of a final answer before the run ends with it. */
sealed class BeforeAccept {
    /** The answer stands. */
    data object Accept : BeforeAccept()

    /** The answer is handed back to the model with [reason]. */
    data class Reject(val reason: String) : BeforeAccept()
}
