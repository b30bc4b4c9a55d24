/*
 * Turns a WAV clip into text by building one HTTP request shape per TranscribeMethod, sending it
 * through ModelHttp.send, and reading the text back out of the reply in the shape that matches the
 * same method. detect is meant to run first. It tries each candidate method in turn with a silent
 * probe clip and returns the first one that gets a usable reply; that result is then passed to
 * transcribe for real clips. Failed replies become ModelError through a Gemini or OpenAI-style
 * mapper, and detect uses the error type to decide whether to move on. The companion helpers
 * filter providers and model ids before any of this runs.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelHttp
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Base64

/**
 * Turns recorded speech into text by sending the audio to the configured
 * model provider.
 *
 * The method is discovered by trying: a model that cannot transcribe rejects
 * the call and the next mechanism is tried.
 */
class Transcriber(
    private val http: OkHttpClient,
    private val headers: Map<String, String> = emptyMap(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Send the clip and return its text. `method` is what [detect] found.
     */
    suspend fun transcribe(
        provider: Provider,
        key: String?,
        model: String,
        method: TranscribeMethod,
        wav: ByteArray,
        language: String?,
    ): String {
        // Trailing slashes are stripped so each path appended below gets exactly one slash; a base
        // ending in "/v1/" becomes "/v1".
        val base = provider.baseUrl.trim().trimEnd('/')
        // Depends only on the provider kind, not on the method, and selects both the auth header
        // and which error mapper is used.
        val gemini = provider.kind == ProviderConfig.Kind.Gemini

        val request = when (method) {
            TranscribeMethod.AudioTranscriptions -> {
                // A multipart form with the audio as a part named "file" of type audio/wav,
                // followed by the model id.
                val form = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "audio.wav",
                        wav.toRequestBody("audio/wav".toMediaType()))
                    .addFormDataPart("model", model)
                // A null, empty or whitespace-only language is left out of the form entirely.
                if (!language.isNullOrBlank()) form.addFormDataPart("language", language)
                builder("$base/audio/transcriptions", key, gemini)
                    .post(form.build()).build()
            }
            // These three variants share one chat body and differ only in how the audio string is
            // encoded and whether the instruction text is added.
            TranscribeMethod.ChatInputAudio,
            TranscribeMethod.ChatInputAudioUri,
            TranscribeMethod.ChatInputAudioOnly -> {
                val b64 = base64(wav)
                // ChatInputAudio sends bare base64, while the other two wrap the same base64 in a
                // data URI prefix.
                val audio = if (method == TranscribeMethod.ChatInputAudio) b64
                            else "data:audio/wav;base64,$b64"
                val body = buildJsonObject {
                    put("model", model)
                    put("stream", false)
                    putJsonArray("messages") {
                        add(buildJsonObject {
                            put("role", "user")
                            putJsonArray("content") {
                                add(buildJsonObject {
                                    put("type", "input_audio")
                                    putJsonObject("input_audio") {
                                        put("data", audio)
                                        put("format", "wav")
                                    }
                                })
                                // For ChatInputAudioOnly the audio part is the only content item.
                                if (method != TranscribeMethod.ChatInputAudioOnly)
                                    add(buildJsonObject {
                                        put("type", "text")
                                        put("text", INSTRUCTION)
                                    })
                            }
                        })
                    }
                }
                builder("$base/chat/completions", key, gemini)
                    .post(body.toString().toRequestBody(JSON)).build()
            }
            TranscribeMethod.GeminiInline -> {
                val body = buildJsonObject {
                    putJsonArray("contents") {
                        add(buildJsonObject {
                            putJsonArray("parts") {
                                add(buildJsonObject {
                                    putJsonObject("inline_data") {
                                        put("mime_type", "audio/wav")
                                        put("data", base64(wav))
                                    }
                                })
                                add(buildJsonObject { put("text", INSTRUCTION) })
                            }
                        })
                    }
                }
                // Here the model id goes into the URL path, and the body carries no model field.
                builder("$base/v1beta/models/$model:generateContent", key, gemini)
                    .post(body.toString().toRequestBody(JSON)).build()
            }
        }

        val reply = ModelHttp.send(http, request)
        if (!reply.ok) {
            // The status, retry-after value and body go to a provider-specific mapper. The type of
            // the resulting ModelError decides whether detect tries the next method.
            throw if (gemini) ModelHttp.geminiError(reply.status, reply.retryAfter, reply.body, model)
                  else ModelHttp.openAiError(reply.status, reply.retryAfter, reply.body, model)
        }
        return parse(method, reply.body)
    }

    /**
     * Find a method by trying each one with one second of silence.
     *
     * Stops at the first method that works.
     */
    suspend fun detect(
        provider: Provider,
        key: String?,
        model: String,
    ): TranscribeMethod {
        // Gemini providers have a single candidate. Others try the dedicated transcription
        // endpoint first, then the chat variants from the most to the least instructed.
        val order = if (provider.kind == ProviderConfig.Kind.Gemini)
            listOf(TranscribeMethod.GeminiInline)
        else listOf(
            TranscribeMethod.AudioTranscriptions,
            TranscribeMethod.ChatInputAudio,
            TranscribeMethod.ChatInputAudioUri,
            TranscribeMethod.ChatInputAudioOnly,
        )
        val probe = Wav.silence(1000)
        // Holds the most recent skippable error, so that when every method is rejected the last
        // one's error is what surfaces.
        var last: ModelError? = null
        for (m in order) {
            try {
                // The answer is irrelevant; only that it came back.
                transcribe(provider, key, model, m, probe, language = null)
                return m
            } catch (e: ModelError) {
                last = e
                // For example, ModelNotFound from AudioTranscriptions moves on to ChatInputAudio.
                // Any other ModelError stops detection at once and is rethrown.
                if (triesNext(e)) continue
                throw e
            }
        }
        // The order is never empty, so after the loop last holds the final method's error.
        throw last ?: ModelError.BadResponse("no method")
    }

    // Errors that mean this method is not supported, so the next one is worth trying.
    private fun triesNext(e: ModelError): Boolean =
        e is ModelError.ModelNotFound || e is ModelError.BadResponse

    private fun builder(url: String, key: String?, gemini: Boolean): Request.Builder {
        val b = Request.Builder().url(url)
        // Custom headers are set first. OkHttp's header() replaces any earlier value, so the key
        // header below overrides a custom Authorization or x-goog-api-key entry.
        headers.forEach { (k, v) -> b.header(k, v) }
        // A null or empty key sends no auth header at all.
        if (!key.isNullOrEmpty()) {
            // Gemini takes the key in its own header.
            if (gemini) b.header("x-goog-api-key", key)
            else b.header("Authorization", "Bearer $key")
        }
        return b
    }

    private fun parse(method: TranscribeMethod, body: String): String {
        // A body that is not JSON, or JSON that is not an object, becomes BadResponse with its
        // first 120 characters. This lets detect skip methods whose endpoints return something
        // else.
        val root = try {
            json.parseToJsonElement(body) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: throw ModelError.BadResponse("not json: ${body.take(120)}")
        val text = when (method) {
            TranscribeMethod.AudioTranscriptions -> str(root, "text")
            TranscribeMethod.GeminiInline -> {
                // Only the first candidate is read, and the texts of its parts are joined with no
                // separator. A candidate without parts yields an empty string, but no candidate at
                // all yields null.
                val cand = (root["candidates"] as? JsonArray)?.firstOrNull() as? JsonObject
                val parts = (cand?.get("content") as? JsonObject)?.get("parts") as? JsonArray
                if (cand == null) null
                else (parts ?: emptyList()).mapNotNull { (it as? JsonObject)?.let { p -> str(p, "text") } }
                    .joinToString("")
            }
            TranscribeMethod.ChatInputAudio,
            TranscribeMethod.ChatInputAudioUri,
            TranscribeMethod.ChatInputAudioOnly -> {
                // The chat message content may be a plain string or an array of parts. A JSON null
                // content gives null through contentOrNull, which leads to BadResponse.
                val content = (root["choices"] as? JsonArray)?.firstOrNull()
                    ?.let { it as? JsonObject }
                    ?.let { (it["message"] as? JsonObject)?.get("content") }
                when (content) {
                    is JsonPrimitive -> content.contentOrNull
                    is JsonArray -> content.mapNotNull { (it as? JsonObject)?.let { p -> str(p, "text") } }
                        .joinToString("")
                    else -> null
                }
            }
        }
        if (text == null) throw ModelError.BadResponse("no text field: ${body.take(120)}")
        // Surrounding whitespace is trimmed, so a reply of "  hello\n" returns "hello".
        return text.trim()
    }

    /**
     * Returns a value only for JSON strings; a number, boolean or JSON null under k gives null.
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Standard base64 alphabet with padding, not the URL-safe form.
     */
    private fun base64(b: ByteArray): String =
        Base64.getEncoder().encodeToString(b)

    companion object {
        // Sent as a text part with the chat variants except ChatInputAudioOnly, and with
        // GeminiInline.
        private const val INSTRUCTION = "Transcribe this recording word for word. Output only the transcript text."
        private val JSON = "application/json".toMediaType()
        // Each entry is matched as a prefix of an id segment, not as a whole word.
        private val SPEECH_TOKENS = listOf(
            "asr", "transcribe", "whisper", "paraformer", "sensevoice", "stt", "speech",
        )

        /**
         * True for OpenAI-style and Gemini providers that do not use a sign-in.
         */
        fun supports(p: Provider): Boolean = when (p.kind) {
            // For these three kinds a provider with a signIn is rejected, and every other kind is
            // rejected outright.
            ProviderConfig.Kind.OpenAiCompat,
            ProviderConfig.Kind.OpenAiResponses,
            ProviderConfig.Kind.Gemini -> p.signIn == null
            else -> false
        }

        /**
         * A model id that looks like speech recognition: one of its segments
         * starts with a speech token.
         */
        fun looksLikeSpeech(m: ListedModel): Boolean {
            val id = m.id.lowercase()
            // The lowercased id is split on runs of non-alphanumeric characters.
            // "gpt-4o-Transcribe" gives "gpt", "4o" and "transcribe", and the last segment
            // matches.
            return id.split(Regex("[^a-z0-9]+")).any { tok ->
                SPEECH_TOKENS.any { tok.startsWith(it) }
            }
        }
    }
}
