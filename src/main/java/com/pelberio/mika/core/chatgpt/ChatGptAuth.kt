package com.pelberio.mika.core.chatgpt

import com.pelberio.mika.core.oauth.OauthServer
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * The ChatGPT account's OAuth authorization server at [issuer]: this installation registers as a
 * public client, signs in by authorization code with PKCE, refreshes and revokes tokens.
 */
class ChatGptAuth(
    http: OkHttpClient,
    issuer: String = "https://auth.openai.com",
    private val now: () -> Long = System::currentTimeMillis,
) {
    internal val server = OauthServer(http, issuer)

    /** Registers this installation ([hostId]) for [redirectUri]; the new client id. */
    internal suspend fun register(hostId: String, redirectUri: String): String =
        server.register(CLIENT_NAME, hostId, listOf(redirectUri), listOf("authorization_code", "refresh_token"))
            ?: throw SignInException(SignInFailure.Registration, code = "registration_refused")

    internal suspend fun authorizeUrl(clientId: String, redirectUri: String, challenge: String, state: String, loginHint: String?): String {
        val endpoint = server.endpoints().authorization ?: throw SignInException(SignInFailure.Server, code = "no_authorization_endpoint")
        return endpoint.toHttpUrl().newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("redirect_uri", redirectUri)
            .addQueryParameter("scope", SCOPE)
            .addQueryParameter("code_challenge", challenge)
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("state", state)
            .also { b -> loginHint?.takeIf { it.isNotEmpty() }?.let { b.addQueryParameter("login_hint", it) } }
            .build().toString()
    }

    /** Trades an authorization code for a session. */
    internal suspend fun exchange(clientId: String, code: String, verifier: String, redirectUri: String): ChatGptSession {
        val t = server.token(mapOf(
            "grant_type" to "authorization_code", "code" to code, "code_verifier" to verifier,
            "redirect_uri" to redirectUri, "client_id" to clientId,
        ))
        if (t.error != null) throw SignInException(if (t.status in 400..499) SignInFailure.Denied else SignInFailure.Server, code = t.error)
        return session(clientId, t, null)
    }

    /** A new access token for [s]; null when the refresh token was refused (the sign-in is over). */
    internal suspend fun refresh(s: ChatGptSession): ChatGptSession? {
        val t = server.token(mapOf("grant_type" to "refresh_token", "refresh_token" to s.refreshToken, "client_id" to s.clientId))
        return when {
            t.error == null -> session(s.clientId, t, s)
            t.error == "invalid_grant" || t.error == "invalid_client" || t.status == 401 -> null
            else -> throw com.pelberio.mika.core.model.ModelError.Server(if (t.status in 200..299) 502 else t.status, t.error)
        }
    }

    /** Revokes [refreshToken] server-side; whether the server confirmed. Failures read as false. */
    suspend fun revoke(clientId: String, refreshToken: String): Boolean =
        runCatching { server.revoke(clientId, refreshToken) }.getOrDefault(false)

    private fun session(clientId: String, t: OauthServer.Tokens, before: ChatGptSession?) = ChatGptSession(
        clientId = clientId,
        accessToken = t.accessToken.orEmpty(),
        refreshToken = t.refreshToken ?: before?.refreshToken.orEmpty(),
        expiresAtMs = t.expiresInSec?.let { now() + it * 1000 } ?: 0,
        email = OauthServer.claim(t.idToken, "email") ?: before?.email.orEmpty(),
    )

    companion object {
        private const val CLIENT_NAME = "Mika"
        private const val SCOPE = "openid email offline_access"

        /** A new random id for this installation. */
        fun newHostId(): String = UUID.randomUUID().toString()
    }
}
