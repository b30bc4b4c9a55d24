package com.pelberio.mika.core.chatgpt

import com.pelberio.mika.core.model.BearerToken
import com.pelberio.mika.core.model.ModelError
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The ChatGPT access token of one provider, refreshed shortly before it runs out or when the
 * server refused it. A refused refresh signs the session out and reads as an expired sign-in.
 */
class ChatGptTokens(
    private val auth: ChatGptAuth,
    private val read: () -> ChatGptSession?,
    private val save: (ChatGptSession) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) : BearerToken {
    private val lock = Mutex()

    override suspend fun get(force: Boolean): String = lock.withLock {
        val s = read()?.takeIf { it.signedIn } ?: throw ModelError.SignInExpired(ACCOUNT)
        val fresh = s.accessToken.isNotEmpty() && (s.expiresAtMs == 0L || s.expiresAtMs - now() > MARGIN_MS)
        if (!force && fresh) return@withLock s.accessToken
        if (s.refreshToken.isEmpty()) throw ModelError.SignInExpired(ACCOUNT)
        val next = auth.refresh(s)
        if (next == null) {
            save(s.signedOut())
            throw ModelError.SignInExpired(ACCOUNT)
        }
        save(next)
        next.accessToken
    }

    private companion object {
        const val ACCOUNT = "ChatGPT"
        const val MARGIN_MS = 60_000L
    }
}
