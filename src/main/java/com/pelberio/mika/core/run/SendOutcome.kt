package com.pelberio.mika.core.run

/** What sending one delivery came to. */
sealed class SendOutcome {
    data object Delivered : SendOutcome()
    data object Ignored : SendOutcome()
    data class Uncertain(val reason: String) : SendOutcome()
    data class Failed(val reason: String, val retryable: Boolean = true) : SendOutcome()
}
