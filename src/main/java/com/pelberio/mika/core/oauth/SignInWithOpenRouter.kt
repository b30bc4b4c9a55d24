package com.pelberio.mika.core.oauth

import java.util.concurrent.CancellationException

/**
 * Signs in to OpenRouter and returns the new API key. [open] opens the approval page; [page]
 * hears how it ended (null: success) so the browser side can say so.
 */
suspend fun OpenRouterAuth.signInWithOpenRouter(
    open: (String) -> Unit,
    page: (AccountSignInException?) -> Unit,
): String = LoopbackCallback().use { callback ->
    try {
        val pkce = Pkce()
        open(authorizeUrl(callback.redirectUri, pkce))
        val query = callback.await(SIGN_IN_TIMEOUT_MS) ?: throw AccountSignInException(AccountSignInFailure.Timeout)
        query["error"]?.let { throw AccountSignInException(AccountSignInFailure.Denied, it) }
        val code = query["code"]?.takeIf { it.isNotEmpty() } ?: throw AccountSignInException(AccountSignInFailure.BadState, "no_code")
        exchange(code, pkce).also { page(null) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: AccountSignInException) {
        page(e)
        throw e
    }
}

private const val SIGN_IN_TIMEOUT_MS = 5 * 60_000L
