package com.pelberio.mika.core.oauth

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient

/**
 * xAI account sign-in by the OAuth device flow (RFC 8628) against the authorization server at
 * [issuer]: a public client is registered, the user confirms a code in the browser, and the app
 * polls for the tokens.
 */
class XaiAuth(
    http: OkHttpClient,
    issuer: String = "https://auth.x.ai",
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val server = OauthServer(http, issuer)

    /**
     * Signs in: [publish] shows the challenge, [open] opens its page. Returns the new session;
     * throws [AccountSignInException] when the user declines, the code expires or the server fails.
     */
    suspend fun signIn(open: (String) -> Unit, publish: (DeviceChallenge) -> Unit): AccountSession {
        val clientId = server.register(CLIENT_NAME, null, emptyList(), listOf(DEVICE_GRANT, "refresh_token"))
            ?: throw AccountSignInException(AccountSignInFailure.Server, "registration_refused")
        val d = server.device(mapOf("client_id" to clientId, "scope" to SCOPE))
            ?: throw AccountSignInException(AccountSignInFailure.Server, "device_authorization_refused")
        fun s(k: String) = (d[k] as? JsonPrimitive)?.contentOrNull
        val challenge = DeviceChallenge(
            userCode = s("user_code") ?: throw AccountSignInException(AccountSignInFailure.Server, "no_user_code"),
            verificationUri = s("verification_uri") ?: throw AccountSignInException(AccountSignInFailure.Server, "no_verification_uri"),
            verificationUriComplete = s("verification_uri_complete"),
            expiresInSec = (d["expires_in"] as? JsonPrimitive)?.longOrNull ?: 600,
            intervalSec = (d["interval"] as? JsonPrimitive)?.longOrNull ?: 5,
        )
        val deviceCode = s("device_code") ?: throw AccountSignInException(AccountSignInFailure.Server, "no_device_code")
        publish(challenge)
        open(challenge.verificationUriComplete ?: challenge.verificationUri)
        val deadline = now() + challenge.expiresInSec * 1000
        var interval = challenge.intervalSec.coerceAtLeast(1)
        while (now() < deadline) {
            delay(interval * 1000)
            val t = server.token(mapOf("grant_type" to DEVICE_GRANT, "device_code" to deviceCode, "client_id" to clientId))
            when (t.error) {
                null -> return session(t, clientId, null)
                "authorization_pending" -> Unit
                "slow_down" -> interval += 5
                "access_denied" -> throw AccountSignInException(AccountSignInFailure.Denied, t.error)
                "expired_token" -> throw AccountSignInException(AccountSignInFailure.Expired, t.error)
                else -> throw AccountSignInException(AccountSignInFailure.Server, t.error)
            }
        }
        throw AccountSignInException(AccountSignInFailure.Expired, "expired_token")
    }

    /** A new access token for [session]; a refused refresh token ends the sign-in. */
    suspend fun refresh(session: AccountSession): OauthTokenResult {
        val t = server.token(mapOf("grant_type" to "refresh_token", "refresh_token" to session.refreshToken, "client_id" to session.clientId))
        return when {
            t.error == null -> OauthTokenResult.Ok(session(t, session.clientId, session))
            t.error == "invalid_grant" || t.error == "invalid_client" || t.status == 401 -> OauthTokenResult.Rejected(t.error, permanent = true)
            else -> OauthTokenResult.Rejected(t.error)
        }
    }

    private fun session(t: OauthServer.Tokens, clientId: String, before: AccountSession?): AccountSession = AccountSession(
        provider = "xai",
        accessToken = t.accessToken.orEmpty(),
        refreshToken = t.refreshToken ?: before?.refreshToken.orEmpty(),
        expiresAtMs = t.expiresInSec?.let { now() + it * 1000 } ?: 0,
        clientId = clientId,
        apiBase = before?.apiBase.orEmpty(),
        label = OauthServer.claim(t.idToken, "email") ?: before?.label.orEmpty(),
    )

    private companion object {
        const val CLIENT_NAME = "Mika"
        const val DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"
        const val SCOPE = "openid email offline_access"
    }
}
