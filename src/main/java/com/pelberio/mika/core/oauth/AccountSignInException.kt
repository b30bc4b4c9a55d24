package com.pelberio.mika.core.oauth

/** An account sign-in that failed; [code] is the server's own error code, when it gave one. */
class AccountSignInException(
    val reason: AccountSignInFailure,
    val code: String? = null,
    cause: Throwable? = null,
) : Exception("sign-in failed: $reason${code?.let { " ($it)" }.orEmpty()}", cause)
