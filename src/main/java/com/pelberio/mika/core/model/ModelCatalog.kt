package com.pelberio.mika.core.model

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Discovers the models available behind a provider endpoint. Every request goes through
 * [HttpSupport.execute]; each listing API has its own auth scheme and response shape.
 */
class ModelCatalog(private val http: OkHttpClient) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * OpenAI-compatible: `GET {base}/models`, `Authorization: Bearer {apiKey}` when a key is
     * given — a `null` or empty key sends no auth header at all. Capability flags are only filled
     * from metadata the provider itself publishes in the listing; they are never derived from the
     * model id.
     */
    suspend fun openAiCompat(baseUrl: String, apiKey: String?, headers: Map<String, String> = emptyMap()): ModelListResult {
        val url = endpoint(baseUrl, "/models") ?: return badUrl()
        val req = withHeaders(Request.Builder().url(url).get(), headers)
            .also { b -> if (!apiKey.isNullOrEmpty()) b.header("Authorization", "Bearer $apiKey") }
            .build()
        return fetch(req).fold(
            onSuccess = { root ->
                // The list sits under `data`, or under `models` on some gateways — handle both.
                val items = (root["data"] ?: root["models"]) as? JsonArray
                    ?: return ModelListResult.Failed(ListFailure.BadResponse)
                val models = items.mapNotNull { (it as? JsonObject)?.openAiModel() }
                ModelListResult.Ok(models.distinctBy { it.id })
            },
            onFailure = { asFailure(it) },
        )
    }

    /**
     * Anthropic: `GET {base}/v1/models` with `x-api-key` and `anthropic-version` headers,
     * cursor-paginated (`limit` 1000, `after_id={last_id}` while `has_more`, capped at
     * [MAX_PAGES]). The per-model detail lives under `capabilities`, so the flags are filled
     * from there.
     */
    suspend fun anthropic(baseUrl: String, apiKey: String, headers: Map<String, String> = emptyMap()): ModelListResult {
        val url = endpoint(baseUrl, "/v1/models") ?: return badUrl()
        val models = mutableListOf<ListedModel>()
        var cursor: String? = null
        var page = 0
        while (true) {
            val pageUrl = url.newBuilder().addQueryParameter("limit", "1000")
                .also { b -> cursor?.let { b.addQueryParameter("after_id", it) } }.build()
            val req = withHeaders(Request.Builder().url(pageUrl).get(), headers)
                .header("x-api-key", apiKey).header("anthropic-version", "").build()
            fetch(req).fold(
                onSuccess = { root ->
                    val data = root["data"] as? JsonArray
                        ?: return ModelListResult.Failed(ListFailure.BadResponse)
                    models += data.mapNotNull { (it as? JsonObject)?.anthropicModel() }
                    cursor = root.s("last_id")
                    page += 1
                    val more = root.b("has_more") == true && cursor != null
                    if (!more || page >= MAX_PAGES) return ModelListResult.Ok(models.distinctBy { it.id })
                },
                onFailure = { return asFailure(it) },
            )
        }
    }

    /**
     * Gemini: `x-goog-api-key` header, `pageSize` 1000 + `pageToken` cursor, capped at
     * [MAX_PAGES]. Id is the `name` without its `models/` prefix; `displayName` the label;
     * `thinking` and `inputTokenLimit` map to the flags; a present `supportedGenerationMethods`
     * that lacks `generateContent` excludes the model.
     */
    suspend fun gemini(baseUrl: String, apiKey: String, headers: Map<String, String> = emptyMap()): ModelListResult {
        val url = endpoint(baseUrl, "") ?: return badUrl()
        val models = mutableListOf<ListedModel>()
        var pageToken: String? = null
        var page = 0
        while (true) {
            val pageUrl = url.newBuilder().addQueryParameter("pageSize", "1000")
                .also { b -> pageToken?.let { b.addQueryParameter("pageToken", it) } }.build()
            val req = withHeaders(Request.Builder().url(pageUrl).get(), headers)
                .header("x-goog-api-key", apiKey).build()
            fetch(req).fold(
                onSuccess = { root ->
                    val data = root["models"] as? JsonArray ?: JsonArray(emptyList())
                    models += data.mapNotNull { (it as? JsonObject)?.geminiModel() }
                    pageToken = root.s("nextPageToken")?.takeIf { it.isNotEmpty() }
                    page += 1
                    if (pageToken == null || page >= MAX_PAGES) return ModelListResult.Ok(models.distinctBy { it.id })
                },
                onFailure = { return asFailure(it) },
            )
        }
    }

    // region parsing

    /** One OpenAI-compatible `data` entry → id + display + best-effort capability flags. */
    private fun JsonObject.openAiModel(): ListedModel? {
        // Entries with a `visibility` other than "list" are skipped; an absent field counts as listed.
        s("visibility")?.let { if (it != "list") return null }
        // `slug` is the fallback id key.
        val id = (s("") ?: s("slug"))?.takeIf { it.isNotBlank() } ?: return null
        // Model category — feeds chat eligibility below even on shapes with no modality fields.
        val type = s("type")?.lowercase()
        val arch = obj("architecture")
        val inputs = (arch?.get("input_modalities") as? JsonArray)?.strings()
        // Input modalities outside `architecture`: a nested `modalities.input`, else a top-level
        // `input_modalities`.
        val inMod = ((obj("modalities")?.get("input") ?: get("input_modalities")) as? JsonArray)?.strings()
        val modality = arch?.s("modality")?.substringBefore("->")
        // Output modalities gate chat eligibility: `architecture.output_modalities`, else
        // `modalities.output`, else the output side of an "in->out" `architecture.modality`.
        // With no modality fields at all the outputs stay unknown (null) and only `type` decides.
        val outMod = (arch?.get("output_modalities") ?: obj("modalities")?.get("output"))
        val outputs: List<String>? = when {
            outMod is JsonArray -> outMod.strings()
            arch != null -> arch.s("modality")?.takeIf { "->" in it }?.substringAfter("->")?.split(*charArrayOf())
            else -> null
        }
        // Flat `supported_parameters`, or a nested `capabilities` object — both feed the flags below.
        val params = (get("supported_parameters") as? JsonArray)?.strings()
        val caps = obj("capabilities")
        // Reasoning-effort ladder — `supported_reasoning_levels` (plain strings or `{effort, …}`
        // objects) or a `capabilities.reasoning.effort` array. Values are opaque, provider-specific tokens.
        val reasoningLevels = (get("supported_reasoning_levels") ?: caps?.obj("reasoning")?.get("effort")) as? JsonArray
        val levels = reasoningLevels
            ?.mapNotNull { (it as? JsonObject)?.get("effort") ?: it }
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull?.trim()?.takeIf { v -> v.isNotEmpty() } }
            ?.distinct()
        val supportedEndpoints = (get("supported_endpoints") as? JsonArray)?.strings()
            ?.mapNotNull { ModelProtocol.ofPath(it) }?.distinct()?.takeIf { it.isNotEmpty() }
        // Typed `api` map — each recognised protocol key carries `{base_url, compatibility}`. The
        // protocol, its base URL and the reasoning-field spelling are resolved together from the
        // first protocol (in [ModelProtocol] order) with a usable entry.
        val api = obj("api")
        val apiEndpoint: ModelEndpoint? = api?.let { a ->
            ModelProtocol.entries.firstNotNullOfOrNull { protocol ->
                val ep = a.obj(protocol.wire) ?: return@firstNotNullOfOrNull null
                val endpointBase = ep.s("base_url")?.takeIf { it.isNotBlank() } ?: return@firstNotNullOfOrNull null
                ModelEndpoint(
                    protocol = protocol,
                    baseUrl = endpointBase,
                    reasoningField = ep.obj("compatibility")?.s("reasoning_field"),
                )
            }
        }
        return ListedModel(
            id = id,
            displayName = s("name") ?: s("display_name").orEmpty(),
            // `tools` membership is authoritative when `supported_parameters` is present; otherwise
            // the nested capability flags decide, and with neither it stays unknown.
            toolCalls = when {
                params != null -> params.any { it == "tools" }
                caps != null -> caps.obj("tools")?.b("supported")
                    ?: caps.b("function_calling") ?: caps.b("tool_calls")
                else -> null
            },
            // `architecture.input_modalities` when present; else the other input-modality array
            // (matched by the `image` MIME prefix too, so `image/png` counts); else the
            // `architecture.modality` string; then the flat `supports_image_in` / `capabilities.vision`.
            vision = when {
                inputs != null -> inputs.any { it == "image" }
                inMod != null -> inMod.any { it == "image" || it.startsWith("image/") }
                modality != null -> "image" in modality
                else -> b("supports_image_in") ?: caps?.b("vision")
            },
            // First positive window key found, then a nested `limit.context`.
            contextTokens = int("context_length") ?: int("context_window") ?: int("max_context_length")
                ?: obj("limit")?.int("context"),
            // Reasoning support: authoritative when `supported_parameters` is present (membership of
            // `reasoning` or `include_reasoning`). Otherwise `capabilities.reasoning.supported`, then
            // `supports_reasoning`, then whether a reasoning-level array is non-empty.
            reasoning = when {
                params != null -> "reasoning" in params || "include_reasoning" in params
                else -> caps?.obj("reasoning")?.b("supported") ?: b("supports_reasoning")
                    ?: reasoningLevels?.isNotEmpty()
            },
            reasoningEfforts = levels,
            protocols = supportedEndpoints,
            endpoint = apiEndpoint,
            // The `api` map keys are used only when no [endpoint] could be resolved from it.
            unsupportedApis = if (apiEndpoint == null) api?.keys?.toList().orEmpty() else emptyList(),
            // Chat eligibility from the provider's own facts: an explicit category decides first
            // (chat-like → true, non-chat → false); otherwise output modalities without text exclude;
            // anything else stays null (unknown → never exclude).
            chat = when (type) {
                in CHAT_TYPES -> true
                in NON_CHAT_TYPES -> false
                else -> if (outputs != null && "text" !in outputs) false else null
            },
        )
    }

    /** One Anthropic `data` entry → id + display + thinking/vision/context + effort ladder. */
    private fun JsonObject.anthropicModel(): ListedModel? {
        val id = s("")?.takeIf { it.isNotBlank() } ?: return null
        val caps = obj("capabilities")
        // `thinking.types` keys with `supported: true` are the thinking modes the model accepts.
        val thinking = caps?.obj("thinking")
        val modes = thinking?.obj("types")?.supportedKeys()
        return ListedModel(
            id = id,
            displayName = s("display_name").orEmpty(),
            vision = caps?.obj("image_input")?.b("supported"),
            contextTokens = int("max_input_tokens"),
            reasoning = thinking?.b("supported"),
            reasoningEfforts = modes?.let { anthropicEfforts(caps?.obj("effort"), it) },
            thinkingTypes = modes,
        )
    }

    /**
     * Anthropic effort levels: meaningful only where the "adaptive" thinking mode exists, taken
     * from the model's own `capabilities.effort` map and sorted by [EFFORT_ORDER]. "none" is
     * prepended exactly when the API also offers the "disabled" mode.
     */
    private fun anthropicEfforts(effort: JsonObject?, modes: List<String>): List<String> {
        val supported = effort?.takeIf { it.b("supported") == true }
            ?.supportedKeys()
            .orEmpty()
            .sortedBy { EFFORT_ORDER.indexOf(it).takeIf { i -> i >= 0 } ?: EFFORT_ORDER.size }
        if (!modes.contains("adaptive") || supported.isEmpty()) return emptyList()
        return buildList {
            if (modes.contains("disabled")) add("none")
            addAll(supported)
        }
    }

    private fun JsonObject.supportedKeys(): List<String> =
        keys.filter { obj(it)?.b("supported") == true }

    /**
     * One Gemini `models` entry → id + display + thinking/context. `null` for entries whose
     * `supportedGenerationMethods` list omits `generateContent`; entries carrying no method info
     * are kept.
     */
    private fun JsonObject.geminiModel(): ListedModel? {
        val name = s("name") ?: return null
        val id = name.removePrefix("models/").takeIf { it.isNotBlank() } ?: return null
        val methods = (get("supportedGenerationMethods") as? JsonArray)?.strings()
        if (methods != null && "generateContent" !in methods) return null
        return ListedModel(
            id = id,
            displayName = s("displayName").orEmpty(),
            contextTokens = int("inputTokenLimit"),
            reasoning = b("thinking"),
        )
    }

    // endregion

    private class Failure(val result: ModelListResult.Failed) : Exception(result.message)

    private fun asFailure(e: Throwable): ModelListResult.Failed =
        (e as? Failure)?.result ?: ModelListResult.Failed(ListFailure.Network)

    /** Execute + classify into the envelope's root object, or a [Failure] carrying a [ListFailure]. */
    private suspend fun fetch(req: Request): Result<JsonObject> {
        val resp = try {
            HttpSupport.execute(http, req)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(Failure(ModelListResult.Failed(ListFailure.of(e))))
        }
        if (resp.status !in 200..299) {
            return Result.failure(Failure(failureFor(resp.status, resp.body)))
        }
        val root = try {
            json.parseToJsonElement(resp.body).jsonObject
        } catch (e: Exception) {
            return Result.failure(Failure(ModelListResult.Failed(ListFailure.BadResponse)))
        }
        return Result.success(root)
    }

    private fun failureFor(status: Int, body: String): ModelListResult.Failed = when {
        status == 401 || status == 403 -> ModelListResult.Failed(ListFailure.Auth)
        // Bad keys can also come back as HTTP 400 with an API_KEY_INVALID marker.
        status == 400 && (body.contains("API_KEY_INVALID") || body.contains("API key not valid")) ->
            ModelListResult.Failed(ListFailure.Auth)
        status == 402 || body.contains("insufficient_quota") -> ModelListResult.Failed(ListFailure.Quota)
        status == 429 -> ModelListResult.Failed(ListFailure.RateLimited)
        status == 404 || status == 405 || status == 501 -> ModelListResult.Failed(ListFailure.NotSupported)
        status in 500..599 -> ModelListResult.Failed(ListFailure.Server, "HTTP $status")
        else -> ModelListResult.Failed(ListFailure.BadResponse, "HTTP $status")
    }

    private fun badUrl() = ModelListResult.Failed(ListFailure.BadUrl)

    /** `{trimmed base}{suffix}` parsed, or null for a malformed base URL. */
    private fun endpoint(baseUrl: String, suffix: String): HttpUrl? =
        (baseUrl.trim().trimEnd(*charArrayOf()) + suffix).toHttpUrlOrNull()

    private fun JsonObject.s(key: String) = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    private fun JsonObject.obj(key: String) = get(key) as? JsonObject
    private fun JsonObject.b(key: String) = (get(key) as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.int(key: String) =
        (get(key) as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }
    private fun JsonArray.strings() = mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    private companion object {
        /** Page cap per provider listing. */
        const val MAX_PAGES = 10

        /** Sort order for Anthropic effort levels; unknown levels sort last. */
        val EFFORT_ORDER = listOf("", "medium", "high", "", "max")

        /** Model categories treated as chat-capable (used even when there is no modality metadata). */
        val CHAT_TYPES = setOf("chat", "", "language", "text", "", "code")
        /** Model categories that are not chat models. */
        val NON_CHAT_TYPES = setOf(
            "embedding", "embeddings", "rerank", "reranker", "image", "images", "video", "audio",
            "", "", "", "speech", "transcription", "moderation",
        )
    }
}
