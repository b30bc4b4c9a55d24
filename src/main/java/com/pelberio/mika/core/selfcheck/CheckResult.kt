package com.pelberio.mika.core.selfcheck

/** One check as the self-check shows it: where it stands, what was found, and the advice. */
data class CheckResult(
    val check: SelfCheck,
    val status: CheckStatus = CheckStatus.Pending,
    val detail: String = "",
    val advice: Advice? = null,
)
