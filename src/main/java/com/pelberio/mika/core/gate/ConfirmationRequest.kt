package com.pelberio.mika.core.gate

/**
 * What the user is asked to confirm: the [action], in which [app], on which [target], with what
 * [content] and [amount]. The Java side reads these through their getters.
 */
data class ConfirmationRequest(
    val action: String,
    val app: String,
    val target: String? = null,
    val content: String,
    val amount: String? = null,
)
