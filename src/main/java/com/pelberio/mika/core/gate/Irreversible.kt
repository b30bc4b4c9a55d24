package com.pelberio.mika.core.gate

/**
 * An action that cannot be taken back (a payment, a message sent, something deleted): what the
 * confirmation gate holds a call to. [request] is what the user is shown.
 */
data class Irreversible(val tool: String, val kind: String, val request: ConfirmationRequest)
