package com.pelberio.mika.ui

/**
 * UI state for an in-progress account sign-in.
 */
data class AccountSignInUi(
    val provider: AccountProvider? = null,
    val running: Boolean = false,
    val userCode: String = "",
    val openUrl: String = "",
    val expiresAtMs: Long = 0L,
    val failure: String? = null,
)
