package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.model.HttpResult
import com.pelberio.mika.core.model.HttpSupport
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * An OAuth 2.0 authorization server found by its [issuer]: endpoints from its metadata
 * (RFC 8414, else OpenID discovery), public-client registration (RFC 7591), token requests
 * (RFC 6749), device authorization (RFC 8628) and revocation (RFC 7009).
 */
internal class OauthServer(private val http: OkHttpClient, private val issuer: String) {
    class Endpoints(
        val authorization: String?,
        val token: String,
        val registration: String?,
        val revocation: String?,
        val device: String?,
    )

    /** A token endpoint reply: the tokens, or the error code the server gave. */
    class Tokens(
        val status: Int,
        val accessToken: String?,
        val refreshToken: String?,
        val idToken: String?,
        val expiresInSec: Long?,
        val error: String?,
        val body: JsonObject,
    )

    private val json = Json { ignoreUnknownKeys = true }
    @Volatile private var cached: Endpoints? = null

    suspend fun endpoints(): Endpoints {
        cached?.let { return it }
        val base = issuer.trimEnd('/')
        for (path in listOf("/.well-known/oauth-authorization-server", "/.well-known/openid-configuration")) {
            val r = HttpSupport.execute(http, Request.Builder().url(base + path).get().build())
            if (!r.ok) continue
            val o = parse(r) ?: continue
            val token = o.s("token_endpoint") ?: continue
            return Endpoints(
                o.s("authorization_endpoint"), token, o.s("registration_endpoint"),
                o.s("revocation_endpoint"), o.s("device_authorization_endpoint"),
            ).also { cached = it }
        }
        throw IllegalStateException("授权服务器元数据不可用: $base")
    }

    /** Registers a public client; null when the server refuses or has no registration endpoint. */
    suspend fun register(name: String, softwareId: String?, redirectUris: List<String>, grants: List<String>): String? {
        val url = endpoints().registration ?: return null
        val body = kotlinx.serialization.json.buildJsonObject {
            put("client_name", JsonPrimitive(name))
            softwareId?.let { put("software_id", JsonPrimitive(it)) }
            put("redirect_uris", JsonArray(redirectUris.map(::JsonPrimitive)))
            put("grant_types", JsonArray(grants.map(::JsonPrimitive)))
            put("token_endpoint_auth_method", JsonPrimitive("none"))
        }
        val r = HttpSupport.execute(http, Request.Builder().url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build())
        return if (r.ok) parse(r)?.s("client_id") else null
    }

    suspend fun token(form: Map<String, String>): Tokens {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val r = HttpSupport.execute(http, Request.Builder().url(endpoints().token)
            .header("Accept", "application/json").post(body).build())
        val o = parse(r) ?: JsonObject(emptyMap())
        return Tokens(
            r.status, o.s("access_token"), o.s("refresh_token"), o.s("id_token"),
            (o["expires_in"] as? JsonPrimitive)?.longOrNull,
            o.s("error") ?: if (r.ok && o.s("access_token") == null) "invalid_response" else if (!r.ok) "http_${r.status}" else null,
            o,
        )
    }

    /** A device authorization request; the reply object, or null when the server refused it. */
    suspend fun device(form: Map<String, String>): JsonObject? {
        val url = endpoints().device ?: throw IllegalStateException("授权服务器不支持设备码登录")
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val r = HttpSupport.execute(http, Request.Builder().url(url).header("Accept", "application/json").post(body).build())
        return if (r.ok) parse(r) else null
    }

    /** Revokes a refresh token; true when the server confirmed (RFC 7009: 200). */
    suspend fun revoke(clientId: String, refreshToken: String): Boolean {
        val url = endpoints().revocation ?: return false
        val body = FormBody.Builder().add("token", refreshToken).add("token_type_hint", "refresh_token").add("client_id", clientId).build()
        return HttpSupport.execute(http, Request.Builder().url(url).post(body).build()).ok
    }

    private fun parse(r: HttpResult): JsonObject? = runCatching { json.parseToJsonElement(r.body).jsonObject }.getOrNull()

    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    companion object {
        /** A claim of an ID token (a JWT); the token is read, not verified. */
        fun claim(idToken: String?, name: String): String? {
            val payload = idToken?.split('.')?.getOrNull(1) ?: return null
            val text = runCatching { String(Base64.getUrlDecoder().decode(payload.padEnd((payload.length + 3) / 4 * 4, '='))) }.getOrNull() ?: return null
            val o = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
            return (o[name] as? JsonPrimitive)?.contentOrNull
        }
    }
}
