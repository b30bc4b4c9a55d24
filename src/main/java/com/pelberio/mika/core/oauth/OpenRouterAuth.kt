package com.pelberio.mika.core.oauth

import com.pelberio.mika.core.model.HttpSupport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OpenRouter's PKCE key flow at [site]: the user approves in the browser at `/auth`, which sends
 * a code back to the app; the code and its verifier are exchanged for an API key.
 */
class OpenRouterAuth(
    private val http: OkHttpClient,
    private val site: String = "https://openrouter.ai",
) {
    private val json = Json { ignoreUnknownKeys = true }

    internal fun authorizeUrl(callback: String, pkce: Pkce): String =
        "${site.trimEnd('/')}/auth".toHttpUrl().newBuilder()
            .addQueryParameter("callback_url", callback)
            .addQueryParameter("code_challenge", pkce.challenge)
            .addQueryParameter("code_challenge_method", "S256")
            .build().toString()

    /** The API key for an approved [code]. */
    internal suspend fun exchange(code: String, pkce: Pkce): String {
        val body = buildJsonObject {
            put("code", code)
            put("code_verifier", pkce.verifier)
            put("code_challenge_method", "S256")
        }
        val r = HttpSupport.execute(http, Request.Builder().url("${site.trimEnd('/')}/api/v1/auth/keys")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build())
        if (!r.ok) throw AccountSignInException(if (r.status in 400..499) AccountSignInFailure.Denied else AccountSignInFailure.Server, "http_${r.status}")
        val o = runCatching { json.parseToJsonElement(r.body).jsonObject }.getOrNull()
        return (o?.get("key") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw AccountSignInException(AccountSignInFailure.Server, "no_key")
    }
}
