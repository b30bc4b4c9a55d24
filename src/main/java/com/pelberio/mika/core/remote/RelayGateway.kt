/*
 * Pairs this device with a remote relay using a one-time code and later revokes the device token.
 * parse checks a user-entered gateway origin, and http builds a client that does not follow
 * redirects. pair and unpair both send their request through exchange, which turns OkHttp's
 * callback into a suspending call. Callers see every failure as Failure, which is marked
 * unauthorized only for 401 or 403 replies.
 */
package com.pelberio.mika.core.remote

import java.io.IOException
import java.time.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class RelayGateway(
    val url: HttpUrl,
    private val http: OkHttpClient,
) {
    /**
     * unauthorized is set only when exchange gets a 401 or 403 reply on a call that does not
     * accept revocation.
     */
    class Failure(val unauthorized: Boolean = false) : IOException("Remote gateway request failed")

    suspend fun pair(code: String): RelayPairing {
        require(code.length in 8..64)
        val request = Request.Builder()
            .url(url.newBuilder().encodedPath("/pair").build())
            .post(Json.encodeToString(PairRequest(code)).toRequestBody("application/json".toMediaType()))
            .build()
        val body = exchange(request)
        val response = runCatching { Json.decodeFromString<PairResponse>(body) }
            .getOrElse { throw Failure(false) }
        val expectedMcp = url.newBuilder().encodedPath("/mcp").build().toString()
        /**
         * Pairing is rejected unless the token is exactly 43 URL-safe base64 characters and the
         * relay reports its MCP endpoint as /mcp on the same origin this gateway was built with.
         */
        if (!response.deviceToken.matches(Regex("[A-Za-z0-9_-]{43}")) || response.mcpUrl != expectedMcp) {
            throw Failure(false)
        }
        return RelayPairing(url.toString(), response.deviceToken)
    }

    suspend fun unpair(deviceToken: String) {
        exchange(
            Request.Builder()
                .url(url.newBuilder().encodedPath("/device").build())
                .header("Authorization", "Bearer $deviceToken")
                .delete()
                .build(),
            acceptRevoked = true,
        )
    }

    private suspend fun exchange(request: Request, acceptRevoked: Boolean = false): String = suspendCancellableCoroutine { cont ->
        val call = http.newCall(request)
        // Cancelling the coroutine also cancels the HTTP call, and the isActive checks below stop
        // a late callback from resuming it a second time.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) cont.resumeWithException(Failure(false))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        // With acceptRevoked, a 401 counts as success with an empty body.
                        if (acceptRevoked && it.code == 401) {
                            if (cont.isActive) cont.resume("")
                            return
                        }
                        // A 3xx reply counts as unsuccessful here because the client does not
                        // follow redirects, and a declared length over 16 KiB fails before
                        // anything is read.
                        if (!it.isSuccessful || (it.body?.contentLength() ?: 0L) > 16 * 1024) {
                            throw Failure(it.code in listOf(401, 403))
                        }
                        val source = it.body?.source()
                        // request returns true only if 16385 bytes can be buffered, so a body sent
                        // without a length that exceeds 16 KiB is rejected here.
                        if (source?.request(16 * 1024 + 1L) == true) throw Failure(false)
                        val body = source?.readUtf8().orEmpty()
                        if (body.length > 16 * 1024) throw Failure(false)
                        if (cont.isActive) cont.resume(body)
                    } catch (error: Exception) {
                        // Any other exception, such as a read error, is wrapped so that callers
                        // only ever see Failure.
                        if (cont.isActive) cont.resumeWithException(if (error is Failure) error else Failure(false))
                    }
                }
            }
        })
    }

    companion object {
        fun parse(raw: String, allowLoopbackHttp: Boolean = false): HttpUrl {
            val url = raw.trim().toHttpUrl()
            require(
                url.username.isEmpty() && url.password.isEmpty() &&
                    url.query == null && url.fragment == null && url.encodedPath == "/",
            ) { "Use an HTTPS gateway origin" }
            require(url.isHttps || (allowLoopbackHttp && url.host in setOf("127.0.0.1", "::1") && url.scheme == "http")) { "Use HTTPS" }
            return url
        }

        /**
         * The 20-second call timeout covers the whole exchange, including reading the body.
         */
        fun http(): OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(Duration.ofSeconds(20))
            .build()
    }
}
