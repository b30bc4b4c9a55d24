package com.pelberio.mika.core.chatgpt

import com.pelberio.mika.core.oauth.LoopbackCallback
import com.pelberio.mika.core.oauth.Pkce
import java.util.concurrent.CancellationException

/**
 * Signs in to ChatGPT in the browser and returns the new session. A missing [clientId] registers
 * this installation ([registration]) first and hands the new id to [saveClientId]; [existing]
 * suggests the account signed in before. [open] opens the authorization page; [page] hears how
 * it ended (null: success).
 */
suspend fun signInWithChatGpt(
    auth: ChatGptAuth,
    registration: String,
    clientId: String?,
    existing: ChatGptSession?,
    open: (String) -> Unit,
    saveClientId: (String) -> Unit,
    page: (SignInException?) -> Unit,
): ChatGptSession = LoopbackCallback().use { callback ->
    try {
        val id = clientId ?: auth.register(registration, callback.redirectUri).also(saveClientId)
        val pkce = Pkce()
        open(auth.authorizeUrl(id, callback.redirectUri, pkce.challenge, pkce.state, existing?.email))
        val query = callback.await(SIGN_IN_TIMEOUT_MS) ?: throw SignInException(SignInFailure.Timeout)
        query["error"]?.let { throw SignInException(SignInFailure.Denied, query["error_description"].orEmpty(), code = it) }
        if (query["state"] != pkce.state) throw SignInException(SignInFailure.BadState, code = "state_mismatch")
        val code = query["code"]?.takeIf { it.isNotEmpty() } ?: throw SignInException(SignInFailure.BadState, code = "no_code")
        auth.exchange(id, code, pkce.verifier, callback.redirectUri).also { page(null) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: SignInException) {
        page(e)
        throw e
    }
}

private const val SIGN_IN_TIMEOUT_MS = 5 * 60_000L
