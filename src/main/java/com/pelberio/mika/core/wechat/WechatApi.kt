/*
 * Wraps an HTTP bot API for QR-code login, polling for updates and sending text. Login calls go to
 * the default base URL with only app headers. Account calls use the account's own base URL and
 * token through post, which JSON-encodes the body. Every call ends in execute, which turns HTTP
 * failures, empty bodies and nonzero ret codes into exceptions, so any returned value has passed
 * those checks.
 */
package com.pelberio.mika.core.wechat

import java.io.IOException
import java.util.Base64
import kotlin.random.Random
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WechatApi(
    private val client: OkHttpClient,
    private val channelVersion: String,
    private val defaultBaseUrl: String = DEFAULT_BASE_URL,
) {
    /**
     * Posts an empty body with no content type; execute still checks the reply's ret code.
     */
    fun startLogin(): WechatQrStart {
        val url = endpoint(defaultBaseUrl, "get_bot_qrcode").newBuilder()
            .addQueryParameter("bot_type", "3")
            .build()
        val request = Request.Builder()
            .url(url)
            .headers(headers())
            .post(ByteArray(0).toRequestBody(null))
            .build()
        return execute(request, WechatQrStart.serializer())
    }

    fun pollLogin(qrcode: String): WechatQrStatus {
        val url = endpoint(defaultBaseUrl, "get_qrcode_status").newBuilder()
            .addQueryParameter("qrcode", qrcode)
            .build()
        val request = Request.Builder().url(url).headers(headers()).get().build()
        return execute(request, WechatQrStatus.serializer())
    }

    /**
     * The cursor goes into the body as get_updates_buf alongside the channel version, and the
     * account token is sent in the headers.
     */
    fun updates(account: WechatAccount, cursor: String): WechatUpdates =
        post(
            account = account,
            path = "getupdates",
            body = UpdatesRequest(
                get_updates_buf = cursor,
                base_info = WechatBaseInfo(channelVersion),
            ),
            bodySerializer = UpdatesRequest.serializer(),
            responseSerializer = WechatUpdates.serializer(),
        )

    fun sendText(
        account: WechatAccount,
        peerId: String,
        clientId: String,
        text: String,
        contextToken: String?,
    ) {
        val message = WechatMessage(
            fromUserId = "",
            toUserId = peerId,
            clientId = clientId,
            messageType = 2,
            messageState = 2,
            items = listOf(WechatItem(1, WechatText(text))),
            contextToken = contextToken,
        )
        // The reply is decoded as WechatQrStart so that execute checks its ret and errmsg; the
        // parsed value is then dropped, so success shows only as the absence of an exception.
        post(
            account = account,
            path = "sendmessage",
            body = SendRequest(msg = message, base_info = WechatBaseInfo(channelVersion)),
            bodySerializer = SendRequest.serializer(),
            responseSerializer = WechatQrStart.serializer(),
        )
    }

    private fun <T, R> post(
        account: WechatAccount,
        path: String,
        body: T,
        bodySerializer: SerializationStrategy<T>,
        responseSerializer: DeserializationStrategy<R>,
    ): R {
        val request = Request.Builder()
            .url(endpoint(account.baseUrl, path))
            .headers(headers(account.token))
            .post(json.encodeToString(bodySerializer, body).toRequestBody(jsonBody))
            .build()
        return execute(request, responseSerializer)
    }

    private fun <T> execute(request: Request, serializer: DeserializationStrategy<T>): T {
        // use closes the response on every path, including the throws below; the body is read
        // before the status check, so it is consumed either way.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw WechatHttpException(response.code)
            if (text.isBlank()) throw IOException("WeChat returned an empty response")
            val parsed = json.decodeFromString(serializer, text)
            // Only these three response types carry ret and errmsg; any other type counts as ret 0
            // and is never rejected here.
            val status = when (parsed) {
                is WechatQrStart -> parsed.ret to parsed.errmsg
                is WechatQrStatus -> parsed.ret to parsed.errmsg
                is WechatUpdates -> parsed.ret to parsed.errmsg
                else -> 0 to null
            }
            if (status.first != 0) {
                throw WechatApiException(status.first, status.second ?: "WeChat API error ${status.first}")
            }
            return parsed
        }
    }

    /**
     * Trailing slashes are trimmed before the path is appended, so a base with or without one
     * yields the same .../ilink/bot/getupdates; an unparsable base throws
     * IllegalArgumentException.
     */
    private fun endpoint(base: String, path: String) =
        base.trimEnd('/').toHttpUrl().newBuilder().addPathSegments("ilink/bot/$path").build()

    private fun headers(token: String? = null) = Headers.Builder().apply {
        add("iLink-App-Id", "bot")
        add("iLink-App-ClientVersion", encodeVersion(channelVersion))
        // Auth headers go only on account calls, and each request gets a fresh random
        // X-WECHAT-UIN.
        if (token != null) {
            add("AuthorizationType", "ilink_bot_token")
            add("Authorization", "Bearer $token")
            add("X-WECHAT-UIN", randomUin())
        }
    }.build()

    // Digits of the version (at most 8) as an 8-digit hex number; "1" when there are none.
    private fun encodeVersion(version: String): String {
        // For example, "2.1.3" keeps "213", which is 213 and is formatted as 000000d5; eight
        // digits at most always fit in an Int.
        val number = version
            .filter(Char::isDigit)
            .take(8)
            .ifEmpty { "1" }
            .toLong()
            .toInt()
        return "%08x".format(number)
    }

    private fun randomUin(): String {
        // Four random bytes Base64-encode to an 8-character string.
        val bytes = Random.nextBytes(4)
        return Base64.getEncoder().encodeToString(bytes)
    }
}
