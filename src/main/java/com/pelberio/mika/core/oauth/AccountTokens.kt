package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.model.BearerToken
import com.pelberio.mika.core.model.ModelError
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The access token of a signed-in [account], refreshed shortly before it runs out or when a
 * server refused it. One refresh at a time; a refused refresh means the sign-in expired.
 */
class AccountTokens(
    private val account: String,
    private val refresh: suspend (AccountSession) -> OauthTokenResult,
    private val read: () -> AccountSession?,
    private val save: (before: AccountSession, after: AccountSession) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) : BearerToken {
    private val lock = Mutex()

    override suspend fun get(force: Boolean): String = lock.withLock {
        val s = read()?.takeIf { it.signedIn } ?: throw ModelError.SignInExpired(account)
        val fresh = s.accessToken.isNotEmpty() && (s.expiresAtMs == 0L || s.expiresAtMs - now() > MARGIN_MS)
        if (!force && fresh) return@withLock s.accessToken
        if (s.refreshToken.isEmpty()) throw ModelError.SignInExpired(account)
        when (val r = refresh(s)) {
            is OauthTokenResult.Ok -> { save(s, r.session); r.session.accessToken }
            is OauthTokenResult.Rejected ->
                if (r.permanent) throw ModelError.SignInExpired(account) else throw ModelError.Server(503, r.error)
        }
    }

    private companion object {
        const val MARGIN_MS = 60_000L
    }
}
