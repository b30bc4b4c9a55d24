package com.pelberio.mika.core.oauth

/** The outcome of refreshing an account session. */
sealed class OauthTokenResult {
    data class Ok(val session: AccountSession) : OauthTokenResult()

    /** Refused; [permanent] when the sign-in itself is no longer valid (a new sign-in is needed). */
    data class Rejected(val error: String, val permanent: Boolean = false) : OauthTokenResult()
}
