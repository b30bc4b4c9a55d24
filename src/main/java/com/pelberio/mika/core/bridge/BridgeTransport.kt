package com.pelberio.mika.core.bridge

import com.pelberio.mika.core.model.HttpSupport
import com.pelberio.mika.core.net.NetProxy
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JSON over HTTP to the paired bridge server at [url]. A reply that is not a JSON object, or an
 * error status, throws [BridgeHttpError]; a transport failure throws the model layer's network error.
 */
class BridgeTransport(
    private val url: String,
    private val client: OkHttpClient = defaultClient(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** POSTs [body] to [path], with the device or model [token] as bearer when given. */
    suspend fun post(path: String, token: String?, body: JsonObject): JsonObject {
        val rb = Request.Builder()
            .url(url.trimEnd('/') + path)
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        if (!token.isNullOrEmpty()) rb.header("Authorization", "Bearer $token")
        val result = HttpSupport.execute(client, rb.build())
        val root = runCatching { json.parseToJsonElement(result.body) }.getOrNull() as? JsonObject
            ?: throw BridgeHttpError(result.status, NON_JSON)
        if (!result.ok) throw BridgeHttpError(result.status, codeOf(root), messageOf(root))
        return root
    }

    /** `{"error": {"code", "message"}}`, `{"error": "code"}` or a top-level `code`. */
    private fun codeOf(root: JsonObject): String? = when (val e = root["error"]) {
        is JsonObject -> (e["code"] as? JsonPrimitive)?.contentOrNull
        is JsonPrimitive -> e.contentOrNull
        else -> null
    } ?: (root["code"] as? JsonPrimitive)?.contentOrNull

    private fun messageOf(root: JsonObject): String? =
        ((root["error"] as? JsonObject)?.get("message") as? JsonPrimitive)?.contentOrNull
            ?: (root["message"] as? JsonPrimitive)?.contentOrNull

    companion object {
        private const val NON_JSON = "bridge_non_json_response"

        private val shared: OkHttpClient by lazy {
            NetProxy.shared.client(
                OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS),
            )
        }

        /** The bridge's client: through the app proxy, with room for a long model call. */
        fun defaultClient(): OkHttpClient = shared
    }
}
