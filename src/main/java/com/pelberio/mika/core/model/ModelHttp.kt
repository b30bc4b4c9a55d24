package com.pelberio.mika.core.model

import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP for model-like calls (chat, listing, transcription) and the mapping of each provider's
 * error replies onto [ModelError].
 */
object ModelHttp {
    private val json = Json { ignoreUnknownKeys = true }

    /** Sends [request] and reads the whole reply; transport failures throw [ModelError]. */
    suspend fun send(http: OkHttpClient, request: Request): HttpResult = HttpSupport.execute(http, request)

    /** An OpenAI-style error reply: `{"error": {"message", "type", "code"}}` (or a bare message). */
    fun openAiError(status: Int, retryAfter: String?, body: String, model: String): ModelError {
        val err = errorObject(body)
        val message = err?.s("message") ?: plain(body)
        val code = listOfNotNull(err?.s("code"), err?.s("type")).joinToString(" ")
        return classify(status, retryAfter, message, code, model)
    }

    /** A Gemini error reply: `{"error": {"code", "message", "status"}}`. */
    fun geminiError(status: Int, retryAfter: String?, body: String, model: String): ModelError {
        val err = errorObject(body)
        val message = err?.s("message") ?: plain(body)
        val code = err?.s("status").orEmpty()
        if (status == 400 && (body.contains("API_KEY_INVALID") || message.contains("API key not valid"))) {
            return ModelError.Auth(message)
        }
        return when (code) {
            "UNAUTHENTICATED" -> ModelError.Auth(message)
            "PERMISSION_DENIED" -> if (message.contains("model", ignoreCase = true)) ModelError.ModelNotAvailable(model, message) else ModelError.Auth(message)
            "NOT_FOUND" -> ModelError.ModelNotFound(model, message)
            "RESOURCE_EXHAUSTED" -> if (message.contains("quota", ignoreCase = true) && !message.contains("per minute", ignoreCase = true) && status != 429) ModelError.QuotaExceeded(message) else ModelError.RateLimited(retryAfterMs(retryAfter), message)
            else -> classify(status, retryAfter, message, code, model)
        }
    }

    /** An Anthropic error reply: `{"type": "error", "error": {"type", "message"}}`. */
    fun anthropicError(status: Int, retryAfter: String?, body: String, model: String): ModelError {
        val err = errorObject(body)
        val message = err?.s("message") ?: plain(body)
        return when (err?.s("type")) {
            "authentication_error" -> ModelError.Auth(message)
            "permission_error" -> ModelError.ModelNotAvailable(model, message)
            "not_found_error" -> ModelError.ModelNotFound(model, message)
            "rate_limit_error" -> ModelError.RateLimited(retryAfterMs(retryAfter), message)
            "overloaded_error", "api_error" -> ModelError.Server(status, message)
            "request_too_large" -> ModelError.ContextTooLong(message)
            "billing_error" -> ModelError.QuotaExceeded(message)
            else -> classify(status, retryAfter, message, err?.s("type").orEmpty(), model)
        }
    }

    /** The shared reading of a status, message and error code. */
    private fun classify(status: Int, retryAfter: String?, message: String, code: String, model: String): ModelError {
        val text = "$code $message".lowercase()
        return when {
            text.contains("context_length") || text.contains("context length") || text.contains("maximum context") ||
                text.contains("prompt is too long") || text.contains("too many tokens") || status == 413 ->
                ModelError.ContextTooLong(message)
            "insufficient_quota" in text || status == 402 -> ModelError.QuotaExceeded(message)
            status == 401 -> ModelError.Auth(message)
            status == 429 -> ModelError.RateLimited(retryAfterMs(retryAfter), message)
            (status == 400 || status == 404 || status == 422) && text.contains("tool") &&
                (text.contains("not support") || text.contains("unsupported") || text.contains("does not support")) ->
                ModelError.ToolsUnsupported(model, message)
            text.contains("content_filter") || text.contains("content_policy") || text.contains("safety") ->
                ModelError.ContentRefused(message)
            status == 404 || text.contains("model_not_found") || (text.contains("model") && (text.contains("does not exist") || text.contains("not found"))) ->
                ModelError.ModelNotFound(model, message)
            status == 403 -> if (text.contains("model")) ModelError.ModelNotAvailable(model, message) else ModelError.Auth(message)
            else -> ModelError.Server(status, message)
        }
    }

    /** The error object of a reply: `error` when it is an object, else the root itself. */
    private fun errorObject(body: String): JsonObject? {
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return null
        return root["error"] as? JsonObject ?: root
    }

    private fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /** A non-JSON body, shortened so a whole HTML page never becomes the message. */
    private fun plain(body: String): String = body.trim().take(200)

    /** `Retry-After` as seconds or as an HTTP date; null when absent or unreadable. */
    fun retryAfterMs(value: String?): Long? {
        val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        v.toDoubleOrNull()?.let { return (it * 1000).toLong().coerceAtLeast(0) }
        return runCatching {
            Duration.between(ZonedDateTime.now(), ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME)).toMillis().coerceAtLeast(0)
        }.getOrNull()
    }
}
