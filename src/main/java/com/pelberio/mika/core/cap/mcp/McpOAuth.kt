package com.pelberio.mika.core.cap.mcp

import com.pelberio.mika.core.oauth.Pkce
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Signing in to an MCP server that wants OAuth: find its authorization server from the server's
 * protected-resource metadata (else its own origin), read that server's metadata, register this
 * app as a public client, send the user to the authorize page with PKCE, and trade the code (and
 * later the refresh token) for tokens bound to the MCP server as resource.
 */
class McpOAuth(private val http: OkHttpClient) {
    /** An authorization server as discovered for one MCP server ([resource]). */
    class Server(
        val resource: String,
        val issuer: String,
        val authorizationEndpoint: String,
        val tokenEndpoint: String,
        val registrationEndpoint: String?,
        val scopes: List<String>,
    )

    class Registration(val clientId: String, val clientSecret: String?)

    /** One sign-in attempt: its PKCE pair, its state and where the browser comes back to. */
    class Attempt internal constructor(val redirect: String, private val pkce: Pkce = Pkce()) {
        val state: String get() = pkce.state
        internal val verifier: String get() = pkce.verifier
        internal val challenge: String get() = pkce.challenge
    }

    suspend fun discover(serverUrl: HttpUrl): Server {
        val origin = serverUrl.newBuilder().encodedPath("/").query(null).fragment(null).build().toString().trimEnd('/')
        val path = serverUrl.encodedPath.trimEnd('/')
        val prm = getJson("$origin/.well-known/oauth-protected-resource$path")
            ?: if (path.isNotEmpty()) getJson("$origin/.well-known/oauth-protected-resource") else null
        val resource = prm?.str("resource") ?: serverUrl.toString()
        val issuer = (prm?.get("authorization_servers") as? JsonArray)?.firstNotNullOfOrNull { (it as? JsonPrimitive)?.contentOrNull }
            ?.trimEnd('/') ?: origin
        val issuerUrl = issuer.toHttpUrl()
        val issuerPath = issuerUrl.encodedPath.trimEnd('/')
        val issuerOrigin = issuerUrl.newBuilder().encodedPath("/").build().toString().trimEnd('/')
        val meta = getJson("$issuerOrigin/.well-known/oauth-authorization-server$issuerPath")
            ?: getJson("$issuerOrigin/.well-known/openid-configuration$issuerPath")
            ?: getJson("$issuer/.well-known/openid-configuration")
        val scopes = ((meta?.get("scopes_supported") ?: prm?.get("scopes_supported")) as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        return Server(
            resource = resource,
            issuer = issuer,
            authorizationEndpoint = meta?.str("authorization_endpoint") ?: "$issuer/authorize",
            tokenEndpoint = meta?.str("token_endpoint") ?: "$issuer/token",
            registrationEndpoint = meta?.str("registration_endpoint") ?: if (meta == null) "$issuer/register" else null,
            scopes = scopes,
        )
    }

    /** Registers this app as a public client of [server] for [redirect]. */
    suspend fun register(server: Server, redirect: String): Registration {
        val endpoint = server.registrationEndpoint ?: throw McpOAuthException("oauth_no_registration")
        val body = buildJsonObject {
            put("client_name", CLIENT_NAME)
            putJsonArray("redirect_uris") { add(JsonPrimitive(redirect)) }
            putJsonArray("grant_types") { add(JsonPrimitive("authorization_code")); add(JsonPrimitive("refresh_token")) }
            putJsonArray("response_types") { add(JsonPrimitive("code")) }
            put("token_endpoint_auth_method", "none")
        }
        val answer = send(Request.Builder().url(endpoint).post(body.toString().toRequestBody(JSON)).build())
            ?: throw McpOAuthException("oauth_registration_failed")
        return Registration(answer.str("client_id") ?: throw McpOAuthException("oauth_registration_failed"), answer.str("client_secret"))
    }

    fun newAttempt(redirect: String): Attempt = Attempt(redirect)

    fun authorizeUrl(server: Server, registration: Registration, attempt: Attempt, resource: String?): String =
        server.authorizationEndpoint.toHttpUrl().newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", registration.clientId)
            .addQueryParameter("redirect_uri", attempt.redirect)
            .addQueryParameter("code_challenge", attempt.challenge)
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("state", attempt.state)
            .apply { resource?.let { addQueryParameter("resource", it) } }
            .apply { if (server.scopes.isNotEmpty()) addQueryParameter("scope", server.scopes.joinToString(" ")) }
            .build().toString()

    /** The provider's refusal in a redirect, or a redirect not of this attempt; null when it is fine. */
    fun readCallbackError(hit: Map<String, String>, attempt: Attempt): Exception? = when {
        hit["state"] != attempt.state -> McpOAuthException("oauth_state_mismatch")
        hit["error"] != null -> McpOAuthException("oauth_denied: " + (hit["error_description"] ?: hit["error"]))
        else -> null
    }

    fun readCode(hit: Map<String, String>, attempt: Attempt): String {
        readCallbackError(hit, attempt)?.let { throw it }
        return hit["code"]?.takeIf { it.isNotBlank() } ?: throw McpOAuthException("oauth_no_code")
    }

    suspend fun exchange(server: Server, registration: Registration, code: String, attempt: Attempt, resource: String?): McpOAuthTokens {
        val form = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", attempt.redirect)
            .add("client_id", registration.clientId)
            .add("code_verifier", attempt.verifier)
            .apply { registration.clientSecret?.let { add("client_secret", it) } }
            .apply { resource?.let { add("resource", it) } }
            .build()
        return tokens(server.tokenEndpoint, form, registration.clientId, registration.clientSecret, resource, null)
    }

    suspend fun refresh(tokens: McpOAuthTokens): McpOAuthTokens {
        val refresh = tokens.refreshToken ?: throw McpOAuthException("oauth_login_required")
        val form = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", refresh)
            .add("client_id", tokens.clientId)
            .apply { tokens.clientSecret?.let { add("client_secret", it) } }
            .apply { tokens.resource?.let { add("resource", it) } }
            .build()
        return tokens(tokens.tokenEndpoint, form, tokens.clientId, tokens.clientSecret, tokens.resource, refresh)
    }

    private suspend fun tokens(
        endpoint: String,
        form: FormBody,
        clientId: String,
        clientSecret: String?,
        resource: String?,
        oldRefresh: String?,
    ): McpOAuthTokens {
        val answer = send(Request.Builder().url(endpoint).header("Accept", "application/json").post(form).build())
            ?: throw McpOAuthException(if (oldRefresh != null) "oauth_login_required" else "oauth_token_failed")
        val access = answer.str("access_token") ?: throw McpOAuthException("oauth_token_failed")
        val expires = (answer["expires_in"] as? JsonPrimitive)?.longOrNull
        return McpOAuthTokens(
            accessToken = access,
            refreshToken = answer.str("refresh_token") ?: oldRefresh,
            expiresAtMs = expires?.let { System.currentTimeMillis() + it * 1000 },
            tokenEndpoint = endpoint,
            clientId = clientId,
            clientSecret = clientSecret,
            resource = resource,
        )
    }

    private suspend fun getJson(url: String): JsonObject? =
        runCatching { send(Request.Builder().url(url).header("Accept", "application/json").get().build()) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()

    /** The JSON object a successful call answered with; null for an error status or a body that is not one. */
    private suspend fun send(request: Request): JsonObject? {
        val response = call(http.newCall(request))
        return response.use { r ->
            if (!r.isSuccessful) return null
            runCatching { Json.parseToJsonElement(r.body?.string().orEmpty()) as? JsonObject }.getOrNull()
        }
    }

    private suspend fun call(c: Call): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { c.cancel() }
        c.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) cont.resumeWithException(McpOAuthException("oauth_unreachable"))
            }

            override fun onResponse(call: Call, response: Response) {
                if (cont.isActive) cont.resume(response) else response.close()
            }
        })
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull

    private companion object {
        const val CLIENT_NAME = "xingling"
        val JSON = "application/json".toMediaType()
    }
}
