package com.pelberio.mika.core.gate

/**
 * Holds irreversible actions to what the user confirmed. request_confirmation offers a request;
 * once the user approves it, one irreversible action that matches it may go ahead.
 */
class ConfirmationGate {
    private var offered: ConfirmationRequest? = null
    private var approved: ConfirmationRequest? = null

    /** request_confirmation is about to ask the user about [request]. */
    @Synchronized
    fun offer(request: ConfirmationRequest) {
        offered = request
        approved = null
    }

    /** The user answered the offered request. */
    @Synchronized
    fun answer(yes: Boolean) {
        approved = if (yes) offered else null
        offered = null
    }

    /**
     * Checks [hit] against the approval: null when it was approved and matches (the approval is
     * used up), "none" when nothing was approved, else what differs.
     */
    @Synchronized
    fun check(hit: Irreversible): String? {
        val ok = approved ?: return NONE
        val want = hit.request
        val differs = listOfNotNull(
            "app".takeIf { want.app.isNotBlank() && ok.app.isNotBlank() && !same(want.app, ok.app) },
            "target".takeIf { !want.target.isNullOrBlank() && !ok.target.isNullOrBlank() && !same(want.target, ok.target) },
            "amount".takeIf { !want.amount.isNullOrBlank() && amount(want.amount) != amount(ok.amount.orEmpty()) },
        )
        if (differs.isNotEmpty()) return "the confirmed ${differs.joinToString("/")} differs from this action"
        approved = null
        return null
    }

    private fun same(a: String, b: String) = norm(a) == norm(b) || norm(a).contains(norm(b)) || norm(b).contains(norm(a))
    private fun norm(s: String) = s.lowercase().filter { it.isLetterOrDigit() || it == '.' }
    /** The numbers in an amount, so that 9 and 9.00 agree and 9 and 99 do not. */
    private fun amount(s: String) = Regex("[0-9]+(?:\\.[0-9]+)?").findAll(s.replace(",", "")).map { it.value.toBigDecimal().stripTrailingZeros() }.toList()

    companion object {
        const val NONE = "none"
    }
}
