package com.pelberio.mika.settings

import android.content.Context
import com.pelberio.mika.core.chatgpt.ChatGptAuth
import com.pelberio.mika.core.chatgpt.ChatGptSession
import com.pelberio.mika.core.chatgpt.ChatGptTokens
import com.pelberio.mika.core.model.AnthropicModel
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.BearerToken
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ClientHeaders
import com.pelberio.mika.core.model.GeminiModel
import com.pelberio.mika.core.model.ListFailure
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelCatalog
import com.pelberio.mika.core.model.ModelEndpoint
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelProtocol
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.PromptCaching
import com.pelberio.mika.core.model.ResponsesModel
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.oauth.AccountSession
import com.pelberio.mika.core.oauth.AccountTokens
import com.pelberio.mika.core.oauth.OauthTokenResult
import com.pelberio.mika.core.oauth.OpenRouterAuth
import com.pelberio.mika.core.oauth.XaiAuth
import com.pelberio.mika.core.usage.UsagePurpose
import com.pelberio.mika.core.usage.UsageSink
import com.pelberio.mika.core.usage.UsageSource
import com.pelberio.mika.core.usage.metered
import com.pelberio.mika.settings.ProviderConfig.Kind
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient

/**
 * Persisted model providers and role assignments -- the single source of truth
 * for which model serves each [ModelRole].
 *
 * Settings are stored across two files:
 * - configuration and role assignments are plain JSON in [CONFIG_FILE];
 * - per-provider API keys are encrypted by [cipher] in [KEY_FILE].
 *
 * Each file is replaced with an atomic rename. Observable state is exposed as
 * [providers], [configs] and [roles] [StateFlow]s and updated on mutation.
 *
 * [modelFor] / [configFor] turn a role into a live [ChatModel]; [probe] can be
 * used before a provider is saved.
 *
 * [chatGptAuth], [xaiAuth] and [openRouterAuth] are the account-sign-in flows surfaced in the
 * same settings UI.
 *
 * @param dir directory holding the store.
 * @param cipher encryption applied to stored API keys.
 * @param usage sink that receives usage records from models built by [modelFor].
 * @param modelLister provider catalogue lookup; defaults to [listAvailable].
 * @param chatGptAuth ChatGPT account-sign-in authorization service.
 * @param xaiAuth xAI / Grok account-sign-in authorization service.
 * @param openRouterAuth OpenRouter's authorization service.
 */
class ProviderStore(
    dir: File,
    private val cipher: KeyCipher,
    private val usage: UsageSink = UsageSink { _, _ -> },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val userAgent: String = "Mika",
    private val modelLister: suspend (Kind, String, String?, Map<String, String>) -> ModelListResult =
        Companion::listAvailable,
    val chatGptAuth: ChatGptAuth = defaultChatGptAuth,
    val xaiAuth: XaiAuth = defaultXaiAuth,
    val openRouterAuth: OpenRouterAuth = defaultOpenRouterAuth,
    // Turns a config into a live client; null uses [buildModel].
    modelFactory: ((
        ProviderConfig,
        String?,
        ModelEndpoint?,
        ClientSetup,
    ) -> ChatModel)? = null,
) {
    // A supplied factory replaces buildModel for both role clients and probes.
    private val modelFactory: (ProviderConfig, String?, ModelEndpoint?, ClientSetup) -> ChatModel =
        modelFactory ?: ::buildModel

    // One token provider per ChatGPT provider, keyed by provider id, shared by
    // every caller for the life of the process.
    private val chatGptTokens = mutableMapOf<String, ChatGptTokens>()
    // One per xAI provider for the same reason.
    private val accountTokens = mutableMapOf<String, AccountTokens>()

    private val configFile = File(dir, CONFIG_FILE)
    private val keyFile = File(dir, KEY_FILE)

    // Non-secret ChatGPT identity (host id and cached client id), kept outside
    // the provider entries.
    private val chatGptHostFile = File(dir, CHATGPT_HOST_FILE)

    private val json = Json { ignoreUnknownKeys = true }

    private val _providers = MutableStateFlow<List<Provider>>(emptyList())
    val providers: StateFlow<List<Provider>> = _providers.asStateFlow()

    private val _configs = MutableStateFlow<List<ProviderConfig>>(emptyList())
    val configs: StateFlow<List<ProviderConfig>> = _configs.asStateFlow()

    private val _roles = MutableStateFlow(RoleChoices())
    val roles: StateFlow<RoleChoices> = _roles.asStateFlow()

    // providerId -> Base64(cipher output).
    private var keys: Map<String, String> = emptyMap()

    // The directory must exist before load(), which may write the config and key files.
    init {
        dir.mkdirs()
        load()
    }

    /** Saved configurations in insertion order. */
    fun list(): List<ProviderConfig> = _configs.value

    fun provider(id: String): Provider? = _providers.value.firstOrNull { it.id == id }

    /** Inserts or updates a configuration and optionally replaces its provider key. */
    @Synchronized
    fun save(
        cfg: ProviderConfig,
        // Null keeps the stored key; an empty string clears it.
        apiKey: String?,
    ) {
        // Resolve the provider the config belongs to, creating one when it is missing.
        val p = provider(cfg.providerId)
            ?: findOrAddProvider(ProviderConnection.displayName(cfg), cfg.kind, cfg.baseUrl)
        // The kind / base URL / name always come from the provider.
        val attached = cfg.copy(kind = p.kind, baseUrl = p.baseUrl, name = p.name, providerId = p.id)

        val current = _configs.value
        // An existing id is replaced in place, keeping list order; a new id is appended.
        val idx = current.indexOfFirst { it.id == cfg.id }
        _configs.value = if (idx >= 0) current.toMutableList().also { it[idx] = attached } else current + attached

        // The key belongs to the provider, so it applies to every config on it.
        if (apiKey != null) setKey(p.id, apiKey)
        writeConfig()
    }

    /** Returns the API key for the provider behind [configId], or null for keyless access. */
    fun apiKey(configId: String): String? =
        _configs.value.firstOrNull { it.id == configId }?.let { providerKey(it.providerId) }

    /** Returns the API key for a provider, or null when unset. */
    fun providerKey(providerId: String): String? {
        // Only the map read is locked; decryption runs outside the monitor.
        val enc = synchronized(this) { keys[providerId] } ?: return null
        return try {
            // Any Throwable from Base64 decoding or the cipher is caught below.
            String(cipher.decrypt(decode(enc)), Charsets.UTF_8)
        } catch (_: Throwable) {
            // A key that cannot be decrypted reads as unset.
            null
        }
    }

    /** Whether an API key is stored for a provider. */
    fun hasKey(providerId: String): Boolean = synchronized(this) { providerId in keys }

    /** Stores a provider connection. Reuses a matching provider when connecting again. */
    @Synchronized
    fun connect(
        name: String,
        kind: Kind,
        baseUrl: String,
        apiKey: String?,
        models: List<ListedModel>,
        sessionHeader: String? = ProviderPresets.forBaseUrl(baseUrl)?.sessionHeader,
        // Model ids a connection probe has confirmed to call a tool.
        verified: Set<String> = emptySet(),
        // Tells sign-in providers apart from other providers on the same service.
        signIn: String? = null,
        typed: Set<String> = emptySet(),
        untested: Boolean = false,
    ): Provider {
        val existing = findOrAddProvider(name, kind, baseUrl, signIn)
        val stored = if (untested && models.isEmpty()) existing.models.orEmpty() else models
        // If a saved-untested reconnect brings no listed models, the models stored earlier are
        // kept rather than wiped. The untested flag survives only when nothing has proven a tool
        // call, now or before, and no model list is stored.
        val saved = existing.copy(
            models = stored,
            sessionHeader = sessionHeader,
            verifiedModels = existing.verifiedModels + verified,
            typedModels = existing.typedModels + typed,
            savedUntested = untested && verified.isEmpty() &&
                existing.verifiedModels.isEmpty() && stored.isEmpty(),
        )
        _providers.value = _providers.value.map { if (it.id == saved.id) saved else it }
        if (apiKey != null) setKey(saved.id, apiKey)
        writeConfig()
        return saved
    }

    /**
     * Replaces a provider's server-advertised model list without touching the key,
     * and clears its saved-untested state.
     */
    @Synchronized
    fun rememberModels(providerId: String, models: List<ListedModel>) {
        // An unknown provider is a no-op with no write.
        if (provider(providerId) == null) return
        _providers.value = _providers.value.map {
            if (it.id == providerId) it.copy(models = models, savedUntested = false) else it
        }
        writeConfig()
    }

    /**
     * Records that a connection probe saw [model] call a tool. See Provider.verifiedModels.
     * Idempotent.
     */
    @Synchronized
    fun markVerified(providerId: String, model: String) {
        val p = provider(providerId) ?: return
        // The write is skipped only when nothing would change: the model is already verified and
        // the provider is not flagged untested.
        if (model in p.verifiedModels && !p.savedUntested) return
        _providers.value = _providers.value.map {
            if (it.id == providerId) {
                it.copy(verifiedModels = it.verifiedModels + model, savedUntested = false)
            } else {
                it
            }
        }
        writeConfig()
    }

    /** Marks a model name written by hand rather than selected from a fetched list. Idempotent. */
    @Synchronized
    fun markTyped(providerId: String, model: String) {
        val p = provider(providerId) ?: return
        if (model in p.typedModels) return
        _providers.value = _providers.value.map {
            if (it.id == providerId) it.copy(typedModels = it.typedModels + model) else it
        }
        writeConfig()
    }

    /** Replaces only a provider's API key. */
    @Synchronized
    fun updateProviderKey(providerId: String, apiKey: String) {
        // An empty key clears the stored key; an unknown provider is ignored.
        if (provider(providerId) != null) setKey(providerId, apiKey)
    }

    /**
     * Removes a provider, its configurations and every role assignment that
     * referenced them, along with its stored key.
     */
    @Synchronized
    fun removeProvider(providerId: String) {
        // Removing the ChatGPT provider drops the cached client id but keeps the host id.
        if (provider(providerId)?.kind == Kind.ChatGpt) {
            // Rewriting the host file with only hostId drops the cached clientId. If no host id is
            // readable, chatGptRegistration first creates and stores a new one.
            writeAtomically(chatGptHostFile, buildJsonObject { put("hostId", chatGptRegistration().first) }.toString())
        }
        _providers.value = _providers.value.filterNot { it.id == providerId }
        _configs.value = _configs.value.filterNot { it.providerId == providerId }
        // keepOnly clears choices that pointed at the removed configs. prune then drops any other
        // config that no role still references.
        _roles.value = _roles.value.keepOnly(_configs.value.mapTo(mutableSetOf()) { it.id })
        prune()
        // An empty key removes the entry and rewrites the key file. The check skips that write
        // when nothing was stored.
        if (providerId in keys) setKey(providerId, "")
        writeConfig()
    }

    /**
     * Assigns [model] of a saved provider to [role]. When no configuration for
     * that model exists yet, one is created on the provider's connection.
     * Returns false if the provider cannot be found or the choice is rejected.
     */
    @Synchronized
    fun use(role: ModelRole, providerId: String, model: String, caps: Capabilities): Boolean {
        val p = provider(providerId) ?: return false
        // An existing config for this provider and model is reused. A new one is saved first
        // because choose() rejects ids missing from the config list; the call is reentrant, since
        // save shares this monitor. If choose then rejects the choice, the new config stays until
        // the next prune.
        val cfg = _configs.value.firstOrNull { it.providerId == p.id && it.model == model }
            ?: ProviderConfig(
                newId(),
                p.kind,
                p.baseUrl,
                model,
                caps,
                providerId = p.id,
                name = p.name,
            ).also { save(it, null) }
        return choose(role, RoleChoice.Model(cfg.id))
    }

    /**
     * Sets a role choice. Choosing a model for Main grants tool-calling, and the
     * operation fails before changing any state when the saved configuration is missing.
     */
    @Synchronized
    fun choose(role: ModelRole, choice: RoleChoice): Boolean {
        // This is checked before with() so a missing config is rejected with no state changed.
        if (choice is RoleChoice.Model && _configs.value.none { it.id == choice.configId }) return false
        // A null from with() rejects the choice, and nothing has been modified yet.
        val next = _roles.value.with(role, choice) ?: return false
        // Only Main forces toolCalls on. The same config chosen for another role keeps its flag.
        if (choice is RoleChoice.Model) {
            _configs.value = _configs.value.map { c ->
                if (c.id != choice.configId || role != ModelRole.Main) {
                    c
                } else {
                    c.copy(capabilities = c.capabilities.copy(toolCalls = true))
                }
            }
        }
        _roles.value = next
        // After the swap, the previously chosen config may have no role left, and prune removes
        // it.
        prune()
        writeConfig()
        return true
    }

    /** Stores or clears a role's reasoning effort after checking it against that model. */
    @Synchronized
    fun setReasoningEffort(role: ModelRole, effort: String?): Boolean {
        // A reasoning effort applies only to a role with an explicit model; SameAsMain and Off are
        // rejected.
        if (_roles.value.get(role) !is RoleChoice.Model) return false
        val cfg = configFor(role) ?: return false
        val options = ReasoningOptions.of(cfg, listedOf(cfg))
        // When the model has no reasoning options, any non-null effort is rejected. Clearing with
        // null is always allowed.
        if (effort != null && options?.levels?.contains(effort) != true) return false
        _roles.value = _roles.value.copy(
            reasoningEfforts = if (effort == null) {
                _roles.value.reasoningEfforts - role
            } else {
                _roles.value.reasoningEfforts + (role to effort)
            },
        )
        writeConfig()
        return true
    }

    /**
     * Stores context settings for a saved model. Settings belong to the provider's
     * model id. Returns false when the file cannot be written.
     */
    @Synchronized
    fun setModelContext(configId: String, settings: ModelContextSettings): Boolean {
        val cfg = _configs.value.firstOrNull { it.id == configId } ?: return false
        val p = provider(cfg.providerId) ?: return false
        if (!settings.validFor(cfg.capabilities.contextTokens)) return false
        // Default settings remove the entry rather than store an empty object. This matches
        // providerOf, which drops all-default entries on load.
        val next = if (settings == ModelContextSettings()) {
            p.contextSettings - cfg.model
        } else {
            p.contextSettings + (cfg.model to settings)
        }
        val providers = _providers.value.map {
            if (it.id == p.id) p.copy(contextSettings = next) else it
        }
        // The file is written from the candidate list before the flow is updated, so a failed
        // write returns false and leaves the published providers unchanged. Other setters publish
        // first and then call writeConfig, which can throw.
        try {
            writeAtomically(configFile, configJson(providers))
        } catch (_: Exception) {
            return false
        }
        _providers.value = providers
        return true
    }

    /** Sets [providerId]'s manual vision override for [model]. */
    @Synchronized
    fun setModelVision(providerId: String, model: String, sees: Boolean): Boolean {
        val p = provider(providerId) ?: return false
        val overrides = p.visionOverrides + (model to sees)
        _providers.value = _providers.value.map {
            if (it.id == p.id) p.copy(visionOverrides = overrides) else it
        }
        writeConfig()
        return true
    }

    /** Records whether the active Vision model passed the grounding check. */
    @Synchronized
    fun setVisionGroundingVerified(verified: Boolean) {
        // This is a no-op when Vision is off or unresolved.
        val id = _roles.value.resolve(ModelRole.Vision) ?: return
        _configs.value = _configs.value.map { c ->
            if (c.id == id) {
                c.copy(capabilities = c.capabilities.copy(groundingVerified = verified))
            } else {
                c
            }
        }
        writeConfig()
    }

    /**
     * Resolves [role] to a configuration ready to turn into a [ChatModel], or null
     * when the role is off or its configuration was removed.
     *
     * The Vision role always sees images; other roles follow [ModelOptions.seesImages].
     */
    fun configFor(role: ModelRole): ProviderConfig? {
        val choices = _roles.value
        val id = choices.resolve(role) ?: return null
        val cfg = _configs.value.firstOrNull { it.id == id } ?: return null
        val effective = if (role != ModelRole.Vision) {
            val override = provider(cfg.providerId)?.visionOverrides?.get(cfg.model)
            // The override is keyed by model id on the provider, so it applies to every config of
            // that model.
            ModelOptions.seesImages(cfg.capabilities.vision, override, choices.resolve(ModelRole.Vision) == cfg.id)
        } else {
            true
        }
        // The stored instance is returned when vision is unchanged; otherwise a copy is returned
        // and the saved config is untouched.
        return if (effective == cfg.capabilities.vision) cfg else cfg.copy(
            capabilities = cfg.capabilities.copy(vision = effective),
        )
    }

    /** The provider behind Main when its configured model has not proven it can call a tool. */
    fun untestedMainProvider(): Provider? {
        val cfg = configFor(ModelRole.Main) ?: return null
        return provider(cfg.providerId)?.takeIf { it.untested(cfg.model) }
    }

    /** Creates the live client for [role], fenced by [session], or null when unassigned. */
    fun modelFor(role: ModelRole, session: ModelSession = ModelSession.fresh()): ChatModel? {
        val cfg = configFor(role) ?: return null
        val p = provider(cfg.providerId)
        val source = UsageSource(cfg.providerId, p?.name ?: cfg.name, cfg.model, UsagePurpose.of(role))
        val listed = listedOf(cfg)
        // Per-model context settings override the configured window and trigger.
        val settings = p?.contextSettings?.get(cfg.model)
        // windowTokens falls back to the configured window, but triggerTokens is always taken from
        // the settings. Example: settings (null, 50_000) on a 128_000 config give contextTokens
        // 128_000 and triggerTokens 50_000.
        val effective = if (settings == null) cfg else cfg.copy(
            capabilities = cfg.capabilities.copy(
                contextTokens = settings.windowTokens ?: cfg.capabilities.contextTokens,
                triggerTokens = settings.triggerTokens,
            ),
        )
        // The key comes from the provider behind the config, so every config of that provider
        // shares it.
        val model = modelFactory(
            effective,
            apiKey(cfg.id),
            listed?.endpoint,
            ClientSetup(
                headers(p?.sessionHeader, session),
                reasoningEffort = _roles.value.reasoningEffort(role),
                thinkingTypes = listed?.thinkingTypes,
            ),
        )
        // Every client returned here is wrapped for usage reporting under source. Probe clients
        // are not wrapped.
        return model.metered(source, usage)
    }

    /** Probes a connection/model pair before it becomes a role: does the model call a tool? */
    suspend fun probe(
        kind: Kind,
        baseUrl: String,
        apiKey: String?,
        sessionHeader: String?,
        model: String,
        endpoint: ModelEndpoint?,
        caps: Capabilities,
    ): ProbeResult {
        // The probe config is never saved. It forces toolCalls on regardless of caps, and the
        // fixed id keeps it apart from stored configs.
        val probeConfig = ProviderConfig(
            PROBE_ID,
            kind,
            baseUrl,
            model,
            caps.copy(toolCalls = true),
        )
        // This uses the same factory as role clients, with a fresh session and output capped at
        // PROBE_MAX_TOKENS (1024).
        val m = modelFactory(
            probeConfig,
            apiKey,
            endpoint,
            ClientSetup(headers(sessionHeader, ModelSession.fresh()), maxOutputTokens = PROBE_MAX_TOKENS),
        )
        return try {
            val reply = m.complete(
                system = PROBE_SYSTEM,
                messages = listOf(Message(Role.User, listOf(Part.Text(PROBE_TEXT)), Author.Mika)),
                tools = listOf(PROBE_TOOL),
            )
            // Any tool call counts; its name and arguments are not checked.
            if (reply.parts.any { it is Part.ToolCall }) ProbeResult.ToolCalled else ProbeResult.NoToolCall
        } catch (e: ModelError) {
            ProbeResult.Failed(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure still becomes a probe verdict.
            ProbeResult.Failed(ModelError.BadResponse(e.message.orEmpty(), e))
        }
    }

    private fun headers(sessionHeader: String?, session: ModelSession): Map<String, String> =
        ClientHeaders.of(userAgent, sessionHeader, session)

    /** Provider-scoped headers for requests outside one fenced turn. */
    fun clientHeaders(p: Provider): Map<String, String> = headers(p.sessionHeader, ModelSession.fresh())

    /** Shared lookup behind assignment and capability derivation. */
    private fun listedOf(cfg: ProviderConfig): ListedModel? =
        provider(cfg.providerId)?.models?.firstOrNull { it.id == cfg.model }

    /** The provider's models API, whatever the protocol. */
    suspend fun listModels(
        kind: Kind,
        baseUrl: String,
        apiKey: String?,
        sessionHeader: String? = null,
    ): ModelListResult = modelLister(kind, baseUrl, apiKey, headers(sessionHeader, ModelSession.fresh()))

    /** Lists models for a saved provider, authenticating if it needs an account token. */
    suspend fun listModels(p: Provider): ModelListResult {
        // Keyed providers list with the stored key. Only ChatGPT and xAI go through account
        // tokens.
        if (p.kind != Kind.ChatGpt && p.kind != Kind.Xai) {
            return listModels(p.kind, p.baseUrl, providerKey(p.id), p.sessionHeader)
        }
        // The catch order matters, because SignInExpired is a ModelError and must be caught before
        // the general case. An expired sign-in maps to Auth, network and proxy errors keep their
        // own failure, and any other ModelError reads as a server failure.
        val token = try {
            // Account providers list with a current access token.
            if (p.kind == Kind.ChatGpt) {
                tokensFor(p.id).get(force = false)
            } else {
                accountTokensFor(p.id).get(force = false)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: ModelError.SignInExpired) {
            return ModelListResult.Failed(ListFailure.Auth)
        } catch (e: ModelError) {
            return ModelListResult.Failed(
                if (e !is ModelError.Network && e !is ModelError.Proxy) ListFailure.Server else ListFailure.of(e),
            )
        }
        // The stored provider's base URL wins; the snapshot's is the fallback.
        val base = provider(p.id)?.baseUrl ?: p.baseUrl
        // The provider is re-read because fetching a token may refresh the xAI session.
        // saveAccount can then move the provider to that session's apiBase.
        return listModels(p.kind, base, token, p.sessionHeader)
    }

    // The one place that decodes the ChatGPT credential blob.
    fun chatGptSession(providerId: String): ChatGptSession? = ChatGptSession.fromJson(providerKey(providerId))

    fun chatGptProvider(): Provider? = _providers.value.firstOrNull { it.kind == Kind.ChatGpt }

    /**
     * Signs in to ChatGPT in [browser], stores the session as the ChatGPT provider and lists its
     * models. Gives the listing's failure message (null when it listed) and whether this was the
     * first ChatGPT sign-in. A failed sign-in throws.
     */
    suspend fun signInChatGpt(browser: com.pelberio.mika.ui.SignInBrowser): Pair<String?, Boolean> {
        val (hostId, clientId) = chatGptRegistration()
        val before = chatGptProvider()
        val session = com.pelberio.mika.core.chatgpt.signInWithChatGpt(
            chatGptAuth, hostId, clientId, before?.let { chatGptSession(it.id) },
            browser::open, ::rememberChatGptClient,
        ) { e -> browser.page(e?.let { it.message?.takeIf { m -> m.isNotBlank() } ?: it.reason.name }) }
        val p = connectChatGpt(session, before?.models.orEmpty())
        val listed = listModels(p)
        if (listed is ModelListResult.Ok) rememberModels(p.id, listed.models)
        return (listed as? ModelListResult.Failed)?.message to (before == null)
    }

    /** Stores the signed-in ChatGPT session as the provider's key, with the given models. */
    @Synchronized
    fun connectChatGpt(session: ChatGptSession, models: List<ListedModel>): Provider =
        connect(CHATGPT_NAME, Kind.ChatGpt, "https://api.openai.com/v1", session.toJson(), models)

    /**
     * Disconnects ChatGPT: revokes the refresh token server-side, then clears the
     * local session. Returns whether the revoke succeeded.
     */
    suspend fun signOutChatGpt(providerId: String): Boolean {
        // No stored session counts as already signed out.
        val s = chatGptSession(providerId) ?: return true
        // No refresh token means there is nothing server-side to revoke.
        if (s.refreshToken.isEmpty()) {
            saveChatGptSession(providerId, s.signedOut())
            return true
        }
        // The local session is signed out whether or not the revoke succeeded. The result reports
        // only the server side.
        val revoked = chatGptAuth.revoke(s.clientId, s.refreshToken)
        saveChatGptSession(providerId, s.signedOut())
        return revoked
    }

    /**
     * This installation's ChatGPT identity: a random host id (see [ChatGptAuth.newHostId])
     * and, once cached, the client id.
     *
     * Read and created synchronously so an id can never be handed out twice.
     */
    @Synchronized
    fun chatGptRegistration(): Pair<String, String?> {
        // A missing or unparsable file, or blank values, read as absent.
        val stored = runCatching { json.parseToJsonElement(chatGptHostFile.readText()).jsonObject }.getOrNull()
        val host = stored?.get("hostId")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        val client = stored?.get("clientId")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
        // A missing host id yields a new one and discards any cached client id.
        if (host != null) return host to client
        val created = ChatGptAuth.newHostId()
        writeAtomically(chatGptHostFile, buildJsonObject { put("hostId", created) }.toString())
        return created to null
    }

    /** Caches the client id next to the host id. */
    @Synchronized
    fun rememberChatGptClient(clientId: String) {
        // This reads first so a host id exists, creating one if needed, before the client id is
        // stored beside it.
        val host = chatGptRegistration().first
        writeAtomically(
            chatGptHostFile,
            buildJsonObject {
                put("hostId", host)
                put("clientId", clientId)
            }.toString(),
        )
    }

    @Synchronized
    private fun saveChatGptSession(providerId: String, session: ChatGptSession) {
        if (provider(providerId) != null) setKey(providerId, session.toJson())
    }

    /**
     * The shared refresh-capable token provider for a ChatGPT provider.
     * One instance per provider for the life of the process.
     */
    private fun tokensFor(providerId: String): ChatGptTokens = synchronized(chatGptTokens) {
        // The lock is on the map, not on the store, so creating a token provider does not wait on
        // the store's monitor.
        chatGptTokens.getOrPut(providerId) {
            ChatGptTokens(chatGptAuth, read = { chatGptSession(providerId) }, save = { saveChatGptSession(providerId, it) })
        }
    }

    // ---- xAI / Grok ----

    /** The stored xAI session for a provider, or null when not signed in. */
    fun accountSession(providerId: String): AccountSession? = AccountSession.fromJson(providerKey(providerId))

    fun xaiProvider(): Provider? = _providers.value.firstOrNull { it.kind == Kind.Xai }

    /**
     * Stores (or updates) the signed-in xAI provider, keeping the session as its key.
     */
    @Synchronized
    fun connectAccount(session: AccountSession, models: List<ListedModel>): Provider {
        // Any other account provider throws IllegalArgumentException before anything is written.
        require(session.provider == "xai") { "unknown account provider" }
        val (name, kind, base) = Triple(XAI_NAME, Kind.Xai, "https://api.x.ai/v1")
        // The match is by kind alone, not by connection identity. A re-sign-in therefore keeps the
        // same provider id and its configs even when the base URL changed.
        val existing = _providers.value.firstOrNull { it.kind == kind }
        // The first xAI sign-in creates the provider through connect().
        if (existing == null) return connect(name, kind, base, session.toJson(), models)
        // One xAI provider: a re-sign-in updates it and its configs in place.
        val updated = existing.copy(name = name, baseUrl = base, models = models)
        _providers.value = _providers.value.map { if (it.id == updated.id) updated else it }
        _configs.value = _configs.value.map {
            if (it.providerId == updated.id) it.copy(baseUrl = base, name = name) else it
        }
        // The new session replaces the stored one. Verified and typed models, context settings and
        // the untested flag are kept from the existing provider.
        setKey(updated.id, session.toJson())
        writeConfig()
        return updated
    }

    /** Signs out the xAI session, keeping the provider. */
    @Synchronized
    fun signOutAccount(providerId: String) {
        val s = accountSession(providerId) ?: return
        saveAccount(providerId, s.signedOut())
    }

    @Synchronized
    private fun saveAccount(providerId: String, session: AccountSession) {
        // Sessions for a removed provider are discarded.
        if (provider(providerId) == null) return
        setKey(providerId, session.toJson())
        // The base moves only when the session names a non-blank apiBase that differs. Otherwise
        // only the key file is rewritten.
        if (session.apiBase.isNotBlank() && provider(providerId)?.baseUrl != session.apiBase) {
            _providers.value = _providers.value.map {
                if (it.id == providerId) it.copy(baseUrl = session.apiBase) else it
            }
            _configs.value = _configs.value.map {
                if (it.providerId == providerId) it.copy(baseUrl = session.apiBase) else it
            }
            writeConfig()
        }
    }

    // ---- OpenRouter ----

    /** The OpenRouter sign-in provider. */
    fun openRouterAccount(): Provider? = _providers.value.firstOrNull { it.signIn == OPENROUTER_SIGN_IN }

    /**
     * Connects OpenRouter: the named entry, a key, an OpenAI-compatible base, and
     * the models from the listing.
     */
    @Synchronized
    fun connectOpenRouter(apiKey: String, models: List<ListedModel>): Provider =
        connect(OPENROUTER_NAME, Kind.OpenAiCompat, "https://openrouter.ai/api/v1", apiKey, models, signIn = OPENROUTER_SIGN_IN)

    /** Forgets the stored key of an OpenRouter sign-in provider. */
    @Synchronized
    fun signOutOpenRouter(providerId: String) {
        val p = provider(providerId)
        // Only sign-in providers with a stored key are touched, so a hand-added OpenRouter
        // provider keeps its key.
        if (p?.signIn == OPENROUTER_SIGN_IN && providerId in keys) {
            setKey(providerId, "")
        }
    }

    /**
     * Stores [after] only while [before] is still the stored session, so a refresh
     * cannot overwrite a sign-out or a newer sign-in.
     */
    @Synchronized
    private fun saveRefreshed(
        providerId: String,
        before: AccountSession,
        after: AccountSession,
    ) {
        // With no stored session there is nothing to update.
        val current = accountSession(providerId) ?: return
        // Both tokens must still match. A sign-out or a newer sign-in changes them, and the
        // refreshed result is then dropped.
        if (current.refreshToken == before.refreshToken && current.accessToken == before.accessToken) {
            saveAccount(providerId, after)
        }
    }

    /** The shared access-token provider for an xAI provider, one per provider. */
    private fun accountTokensFor(providerId: String): AccountTokens = synchronized(accountTokens) {
        accountTokens.getOrPut(providerId) {
            // Sessions for any provider other than xai are rejected and marked permanent.
            AccountTokens(
                account = XAI_ACCOUNT,
                refresh = { s -> if (s.provider == "xai") xaiAuth.refresh(s) else OauthTokenResult.Rejected("unknown", permanent = true) },
                read = { accountSession(providerId) },
                save = { before, after -> saveRefreshed(providerId, before, after) },
            )
        }
    }

    /** Builds a [ChatModel], using a listed protocol endpoint when present. */
    internal fun buildModel(
        cfg: ProviderConfig,
        apiKey: String?,
        endpoint: ModelEndpoint?,
        setup: ClientSetup,
    ): ChatModel {
        // Route by the listed model's own endpoint when it names one; xAI keeps
        // its own kind and base.
        val (kind, adapterBase) = adapterFor(cfg, endpoint)
        // xAI uses the provider's current base URL, which a sign-in may have updated.
        val baseUrl = if (cfg.kind == Kind.Xai) {
            // A blank provider base falls back to the adapter base, which for xAI is always the
            // config's own.
            provider(cfg.providerId)?.baseUrl?.takeIf { it.isNotBlank() } ?: adapterBase
        } else {
            adapterBase
        }
        return when (kind) {
            Kind.OpenAiCompat -> OpenAiCompatModel(
                baseUrl,
                apiKey,
                cfg.model,
                cfg.capabilities,
                http,
                reasoningField = endpoint?.reasoningField,
                extraHeaders = setup.headers,
                reasoningEffort = setup.reasoningEffort,
            )

            // Anthropic and Gemini take a non-null key, so keyless access passes an empty string.
            Kind.Anthropic -> AnthropicModel(
                baseUrl,
                apiKey.orEmpty(),
                cfg.model,
                cfg.capabilities,
                http,
                maxOutputTokens = setup.maxOutputTokens,
                extraHeaders = setup.headers,
                reasoningEffort = setup.reasoningEffort,
                thinkingTypes = setup.thinkingTypes,
            )

            Kind.Gemini -> GeminiModel(
                baseUrl,
                apiKey.orEmpty(),
                cfg.model,
                cfg.capabilities,
                http,
                extraHeaders = setup.headers,
                maxOutputTokens = setup.maxOutputTokens,
                reasoningEffort = setup.reasoningEffort,
            )

            // The key is fixed here. ChatGPT and xAI below take token providers instead.
            Kind.OpenAiResponses -> ResponsesModel(
                baseUrl,
                BearerToken.fixed(apiKey),
                cfg.model,
                cfg.capabilities,
                http,
                extraHeaders = setup.headers,
                reasoningEffort = setup.reasoningEffort,
            )

            // ChatGPT authenticates with the subscription's refreshing token.
            Kind.ChatGpt -> ResponsesModel(
                baseUrl,
                tokensFor(cfg.providerId),
                cfg.model,
                cfg.capabilities,
                http,
                chatGpt = true,
                extraHeaders = setup.headers,
                reasoningEffort = setup.reasoningEffort,
            )

            // xAI authenticates with the account's access token.
            Kind.Xai -> ResponsesModel(
                baseUrl,
                accountTokensFor(cfg.providerId),
                cfg.model,
                cfg.capabilities,
                http,
                extraHeaders = setup.headers,
                reasoningEffort = setup.reasoningEffort,
                accountName = XAI_ACCOUNT,
            )
        }
    }

    /** Finds a provider by connection identity or creates it. */
    private fun findOrAddProvider(
        name: String,
        kind: Kind,
        baseUrl: String,
        signIn: String? = null,
    ): Provider {
        // The connection identity is kind, base URL and name, plus the sign-in marker.
        val key = ProviderConnection.keyOf(kind, baseUrl, name)
        // The sign-in marker is part of identity. A sign-in provider and a hand-added one with the
        // same name, kind and base URL therefore stay separate.
        _providers.value.firstOrNull { it.key == key && it.signIn == signIn }?.let { return it }
        // Name and base URL are trimmed when stored.
        val p = Provider(id = newId(), name = name.trim(), kind = kind, baseUrl = baseUrl.trim(), signIn = signIn)
        _providers.value = _providers.value + p
        return p
    }

    private fun setKey(
        providerId: String,
        apiKey: String,
    ) {
        // An empty key removes the entry rather than storing an encrypted empty string. Every call
        // rewrites the whole key file.
        keys = if (apiKey.isEmpty()) {
            keys - providerId
        } else {
            // Kotlin's toByteArray encodes UTF-8, matching the UTF-8 decode in providerKey.
            keys + (providerId to encode(cipher.encrypt(apiKey.toByteArray())))
        }
        writeAtomically(keyFile, keysJson())
    }

    /** Drops configurations that no role references. */
    private fun prune() {
        val referenced = _roles.value.referenced
        // Only configs that some role references survive. A config saved without a role is dropped
        // at the next prune, or at the latest on the next start.
        _configs.value = _configs.value.filter { it.id in referenced }
    }

    // ---- startup ----

    /** Loads files, migrates earlier formats and rewrites normalized data. */
    private fun load() {
        if (configFile.isFile) {
            // Any failure in the outer block leaves the defaults: no providers, configs or roles.
            // A bad row is skipped on its own by the inner runCatching.
            runCatching {
                val root = json.parseToJsonElement(configFile.readText()).jsonObject
                _providers.value = root["services"]?.jsonArray
                    ?.mapNotNull { runCatching { providerOf(it.jsonObject) }.getOrNull() }.orEmpty()
                _configs.value = root["providers"]?.jsonArray
                    ?.mapNotNull { runCatching { configOf(it.jsonObject) }.getOrNull() }.orEmpty()
                _roles.value = root["uses"]?.jsonObject?.let(::choicesOf)
                    // Older files kept bare config ids per role.
                    ?: migrateRoles(root["roles"]?.jsonObject)
            }
        }
        if (keyFile.isFile) {
            runCatching {
                val raw = json.parseToJsonElement(keyFile.readText()).jsonObject
                // Values must be JSON primitives. A non-primitive value fails the whole file and
                // leaves keys empty.
                keys = raw.mapValues { it.value.jsonPrimitive.content }
            }
        }
        // Order matters here. Orphan configs must be attached to providers before the
        // stale-default repair looks up their provider's context settings. Roles are trimmed to
        // surviving configs before prune drops the unreferenced ones.
        migrate()
        repairStaleContextDefaults()
        _roles.value = _roles.value.keepOnly(_configs.value.mapTo(mutableSetOf()) { it.id })
        prune()
        // Rewrite the config file when its normalized form differs.
        if (configFile.isFile) {
            // A store with no config file yet writes nothing at startup; the first mutation
            // creates the file.
            val disk = configJson()
            val recorded = runCatching { configFile.readText() }.getOrNull()
            // The raw text is compared, so a formatting difference also triggers a rewrite. That
            // rewrite persists the migrations and repairs made above.
            if (recorded != disk) writeAtomically(configFile, disk)
        }
    }

    // Builds role choices from the older `roles` map of bare config ids. Main
    // falls back to the first config; Vision follows Main when Main sees images
    // and is off otherwise; Light follows Main.
    private fun migrateRoles(old: JsonObject?): RoleChoices {
        val ids = _configs.value.map { it.id }.toSet()
        // Ids that no longer match a loaded config are ignored.
        fun explicit(role: ModelRole) =
            old?.get(role.name)?.jsonPrimitive?.content?.takeIf { it in ids }
        val main = explicit(ModelRole.Main)
            ?: _configs.value.firstOrNull()?.id
        // Example: an old file with no Vision entry and a Main config with vision true gives
        // Vision SameAsMain; with vision false, Vision is Off.
        val mainDefaultSupportsVision = _configs.value.firstOrNull { it.id == main }?.capabilities?.vision == true
        return RoleChoices(
            main = main,
            vision = explicit(ModelRole.Vision)?.let { RoleChoice.Model(it) }
                ?: if (mainDefaultSupportsVision) RoleChoice.SameAsMain else RoleChoice.Off,
            light = explicit(ModelRole.Light)?.let { RoleChoice.Model(it) } ?: RoleChoice.SameAsMain,
        )
    }

    private fun migrate() {
        // Configs without a known provider are attached to the provider keyed by
        // their connection identity. Earlier file formats had one key per config;
        // the provider takes the key of its first keyed config.
        val known = _providers.value.mapTo(mutableSetOf()) { it.id }
        val orphans = _configs.value.filter { it.providerId !in known }
        if (orphans.isNotEmpty()) {
            val attached = mutableMapOf<String, Provider>()
            // Orphans are grouped by connection identity, so configs sharing kind, base URL and
            // display name end up on one provider.
            for (group in orphans.groupBy { ProviderConnection.keyOf(it.kind, it.baseUrl, ProviderConnection.displayName(it)) }.values) {
                val head = group.first()
                val p = findOrAddProvider(ProviderConnection.displayName(head), head.kind, head.baseUrl)
                group.forEach { attached[it.id] = p }
                // Earlier formats keyed secrets by config id. A provider keeps an existing key and
                // otherwise inherits the first config in its group that had one. The per-config
                // entries are then removed by the live-provider filter below.
                if (p.id !in keys) group.firstNotNullOfOrNull { keys[it.id] }?.let { keys = keys + (p.id to it) }
            }
            // This rewrites the key file even when no key moved.
            writeAtomically(keyFile, keysJson())
            // Stamp the resolved provider onto each attached config.
            _configs.value = _configs.value.map { c ->
                attached[c.id]?.let { p -> c.copy(kind = p.kind, baseUrl = p.baseUrl, name = p.name, providerId = p.id) } ?: c
            }
            writeConfig()
        }
        // Drop keys that belong to no surviving provider.
        val live = _providers.value.mapTo(mutableSetOf()) { it.id }
        // This runs after both files are read. When no provider loaded, for example because the
        // config file could not be parsed, every stored key is dropped and the key file is
        // rewritten.
        if (keys.keys.any { it !in live }) {
            keys = keys.filterKeys { it in live }
            writeAtomically(keyFile, keysJson())
        }
    }

    /**
     * Replaces the legacy default context window with the preset's value for
     * configs whose window still equals that default and has no explicit
     * per-model window.
     */
    private fun repairStaleContextDefaults() {
        // Example with assumed numbers: a preset window of 200_000 replaces a stored 64_000. A
        // stored 100_000, a preset that itself equals 64_000, or an explicit per-model window
        // leaves the config alone.
        val heal = _configs.value.mapNotNull { c ->
            val curated = ProviderPresets.forBaseUrl(c.baseUrl)
                ?.capabilities?.contextTokens
                ?.takeIf { it != LEGACY_DEFAULT_CONTEXT_TOKENS }
                ?: return@mapNotNull null
            if (c.capabilities.contextTokens != LEGACY_DEFAULT_CONTEXT_TOKENS) return@mapNotNull null
            // An explicit window is a choice either way.
            if (provider(c.providerId)?.contextSettings?.get(c.model)?.windowTokens != null) return@mapNotNull null
            c.id to curated
        }.toMap()
        // Changes are not written here; the normalized-form check in load() persists them.
        if (heal.isEmpty()) return
        _configs.value = _configs.value.map { c ->
            heal[c.id]?.let { c.copy(capabilities = c.capabilities.copy(contextTokens = it)) } ?: c
        }
    }

    // ---- JSON ----

    private fun providerOf(o: JsonObject): Provider {
        val id = str(o, "id")
        val name = str(o, "name")
        val kind = Kind.valueOf(str(o, "kind"))
        val baseUrl = str(o, "baseUrl")
        val sessionHeader = o["sessionHeader"]?.jsonPrimitive?.content
            // Rows without a stored header take the preset's for their base URL.
            ?: ProviderPresets.forBaseUrl(str(o, "baseUrl"))?.sessionHeader
        val signIn = o["signIn"]?.jsonPrimitive?.content
        val verified = o["verifiedModels"]?.jsonArray?.mapTo(mutableSetOf()) { it.jsonPrimitive.content }.orEmpty()
        // Non-integer, zero or negative values become null, and an entry with both values null is
        // dropped.
        val contextSettings = (o["contextSettings"] as? JsonObject).orEmpty().mapNotNull { (model, value) ->
            val settings = value as? JsonObject ?: return@mapNotNull null
            val parsed = ModelContextSettings(
                windowTokens = positiveInt(settings, "windowTokens"),
                triggerTokens = positiveInt(settings, "triggerTokens"),
            )
            if (parsed == ModelContextSettings()) null else model to parsed
        }.toMap()
        val visionOverrides = (o["visionOverrides"] as? JsonObject).orEmpty()
            .mapNotNull { (model, value) -> (value as? JsonPrimitive)?.booleanOrNull?.let { model to it } }
            .toMap()
        val typed = o["typedModels"]?.jsonArray?.mapTo(mutableSetOf()) { it.jsonPrimitive.content }.orEmpty()
        val untested = o["untested"]?.jsonPrimitive?.booleanOrNull ?: false
        val models = o["models"]?.jsonArray?.map { e ->
            val m = e.jsonObject
            // An unknown protocol yields no endpoint, so the model routes by the config's own
            // kind.
            val endpoint = (m["api"] as? JsonObject)?.let { api ->
                ModelProtocol.of(api["protocol"]?.jsonPrimitive?.content)?.let { protocol ->
                    ModelEndpoint(protocol, str(api, "baseUrl"), api["reasoningField"]?.jsonPrimitive?.content)
                }
            }
            // Unknown protocol names are dropped, and an empty result becomes null, the same as a
            // missing key.
            ListedModel(
                id = str(m, "id"),
                displayName = m["displayName"]?.jsonPrimitive?.content.orEmpty(),
                toolCalls = m["toolCalls"]?.jsonPrimitive?.booleanOrNull,
                vision = m["vision"]?.jsonPrimitive?.booleanOrNull,
                contextTokens = m["contextTokens"]?.jsonPrimitive?.intOrNull,
                reasoning = m["reasoning"]?.jsonPrimitive?.booleanOrNull,
                endpoint = endpoint,
                unsupportedApis = m["unsupportedApis"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
                chat = m["chat"]?.jsonPrimitive?.booleanOrNull,
                reasoningEfforts = m["reasoningEfforts"]
                    ?.jsonArray
                    ?.map { it.jsonPrimitive.content },
                // A missing key stays null; an empty array is kept as is.
                thinkingTypes = m["thinkingTypes"]
                    ?.jsonArray
                    ?.map { it.jsonPrimitive.content },
                protocols = m["protocols"]
                    ?.jsonArray
                    ?.mapNotNull { ModelProtocol.of(it.jsonPrimitive.content) }
                    ?.takeIf { it.isNotEmpty() },
            )
        }
        return Provider(id, name, kind, baseUrl, models, sessionHeader, verified, typed, signIn, untested, contextSettings, visionOverrides)
    }

    // The four capability fields plus id, kind, base URL and model are required. A missing one, or
    // an unknown kind name, throws and the row is skipped. A missing providerId becomes empty, and
    // migrate then treats the config as an orphan.
    private fun configOf(o: JsonObject) = ProviderConfig(
        id = str(o, "id"),
        kind = Kind.valueOf(str(o, "kind")),
        baseUrl = str(o, "baseUrl"),
        model = str(o, "model"),
        capabilities = Capabilities(
            o["toolCalls"]!!.jsonPrimitive.boolean,
            o["vision"]!!.jsonPrimitive.boolean,
            o["contextTokens"]!!.jsonPrimitive.int,
            o["reasoning"]!!.jsonPrimitive.boolean,
            // Absent means unproven.
            groundingVerified = o["groundingVerified"]?.jsonPrimitive?.boolean ?: false,
            promptCaching = PromptCaching.of(o["promptCaching"]?.jsonPrimitive?.content),
        ),
        name = o["name"]?.jsonPrimitive?.content.orEmpty(),
        providerId = o["providerId"]?.jsonPrimitive?.content.orEmpty(),
    )

    private fun choicesOf(o: JsonObject): RoleChoices {
        fun choice(role: ModelRole): RoleChoice? {
            // A role entry that is not an object, or that has an unknown use value, leaves that
            // role at its default.
            val c = runCatching { o[role.name]?.jsonObject }.getOrNull() ?: return null
            return when (c["use"]?.jsonPrimitive?.content) {
                USE_MAIN -> RoleChoice.SameAsMain
                USE_NONE -> RoleChoice.Off
                USE_MODEL -> c["config"]?.jsonPrimitive?.content?.let(RoleChoice::Model)
                else -> null
            }
        }
        var choices = RoleChoices()
        // A choice rejected by with() keeps the choices built so far.
        ModelRole.entries.forEach { role ->
            choice(role)?.let { choices = choices.with(role, it) ?: choices }
        }
        val efforts = ModelRole.entries.mapNotNull { role ->
            val effort = runCatching {
                o[role.name]?.jsonObject?.get("reasoningEffort")?.jsonPrimitive?.content
            }.getOrNull()
            // Efforts are kept only for roles with an explicit model and a non-blank value.
            if (choices.get(role) is RoleChoice.Model && !effort.isNullOrBlank()) role to effort else null
        }.toMap()
        return choices.copy(reasoningEfforts = efforts)
    }

    private fun str(o: JsonObject, k: String): String = o[k]!!.jsonPrimitive.content
    private fun positiveInt(o: JsonObject, key: String): Int? =
        (o[key] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }

    private fun writeConfig() = writeAtomically(configFile, configJson())

    // Builds the full settings JSON from the provided [providers] and current
    // role preferences; defaults to the stored provider list.
    private fun configJson(
        providers: List<Provider> = _providers.value,
    ): String = buildJsonObject {
        putJsonArray("services") {
            providers.forEach { p ->
                addJsonObject {
                    put("id", p.id)
                    put("name", p.name)
                    put("kind", p.kind.name)
                    put("baseUrl", p.baseUrl)
                    p.sessionHeader?.let { put("sessionHeader", it) }
                    p.signIn?.let { put("signIn", it) }
                    // Only the untested state is stored.
                    if (p.savedUntested) put("untested", true)
                    if (p.verifiedModels.isNotEmpty()) {
                        putJsonArray("verifiedModels") {
                            p.verifiedModels.forEach { add(it) }
                        }
                    }
                    if (p.contextSettings.isNotEmpty()) {
                        putJsonObject("contextSettings") {
                            p.contextSettings.forEach { (model, settings) ->
                                putJsonObject(model) {
                                    settings.windowTokens?.let { put("windowTokens", it) }
                                    settings.triggerTokens?.let { put("triggerTokens", it) }
                                }
                            }
                        }
                    }
                    if (p.visionOverrides.isNotEmpty()) {
                        putJsonObject("visionOverrides") {
                            p.visionOverrides.forEach { (model, sees) -> put(model, sees) }
                        }
                    }
                    if (p.typedModels.isNotEmpty()) {
                        putJsonArray("typedModels") {
                            p.typedModels.forEach { add(it) }
                        }
                    }
                    // A null list omits the key, while an empty list writes an empty array. This
                    // lets "never listed" and "listed nothing" survive a reload.
                    p.models?.let { ms ->
                        putJsonArray("models") {
                            ms.forEach { m ->
                                addJsonObject {
                                    put("id", m.id)
                                    if (m.displayName.isNotEmpty()) put("displayName", m.displayName)
                                    m.toolCalls?.let { put("toolCalls", it) }
                                    m.vision?.let { put("vision", it) }
                                    m.contextTokens?.let { put("contextTokens", it) }
                                    m.reasoning?.let { put("reasoning", it) }
                                    m.reasoningEfforts?.let { levels ->
                                        putJsonArray("reasoningEfforts") {
                                            levels.forEach { add(it) }
                                        }
                                    }
                                    m.thinkingTypes?.let { types ->
                                        putJsonArray("thinkingTypes") {
                                            types.forEach { add(it) }
                                        }
                                    }
                                    m.chat?.let { put("chat", it) }
                                    m.endpoint?.let {
                                        putJsonObject("api") {
                                            put("protocol", it.protocol.wire)
                                            put("baseUrl", it.baseUrl)
                                            it.reasoningField?.let { put("reasoningField", it) }
                                        }
                                    }
                                    if (m.unsupportedApis.isNotEmpty()) {
                                        putJsonArray("unsupportedApis") {
                                            m.unsupportedApis.forEach { add(it) }
                                        }
                                    }
                                    // Empty lists are omitted, matching the read side, which turns
                                    // them into null.
                                    m.protocols?.takeIf { it.isNotEmpty() }?.let { protocols ->
                                        putJsonArray("protocols") {
                                            protocols.forEach { add(it.wire) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        putJsonArray("providers") {
            _configs.value.forEach { c ->
                addJsonObject {
                    put("id", c.id)
                    put("providerId", c.providerId)
                    put("name", c.name)
                    put("kind", c.kind.name)
                    put("baseUrl", c.baseUrl)
                    put("model", c.model)
                    put("toolCalls", c.capabilities.toolCalls)
                    put("vision", c.capabilities.vision)
                    put("contextTokens", c.capabilities.contextTokens)
                    put("reasoning", c.capabilities.reasoning)
                    put("groundingVerified", c.capabilities.groundingVerified)
                    put("promptCaching", c.capabilities.promptCaching.wire)
                }
            }
        }
        putJsonObject("uses") {
            ModelRole.entries.forEach { role ->
                when (val choice = _roles.value.get(role)) {
                    is RoleChoice.Model -> putJsonObject(role.name) {
                        put("use", USE_MODEL)
                        put("config", choice.configId)
                        _roles.value.reasoningEfforts[role]?.let { put("reasoningEffort", it) }
                    }

                    RoleChoice.SameAsMain -> putJsonObject(role.name) { put("use", USE_MAIN) }
                    RoleChoice.Off -> putJsonObject(role.name) { put("use", USE_NONE) }
                    // A role with no choice is omitted and reads back as the default.
                    null -> Unit
                }
            }
        }
    }.toString()

    // Provider id to Base64 ciphertext, as plain JSON.
    private fun keysJson(): String =
        buildJsonObject { keys.forEach { (id, v) -> put(id, v) } }.toString()

    private fun writeAtomically(
        f: File,
        text: String,
    ) {
        // The temporary file sits in the target's own directory so the rename stays on one file
        // system.
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(text)
        // renameTo can fail when the target already exists, so the target is deleted and the
        // rename is tried once more. Between the delete and the second rename the file is absent.
        // If the second rename also fails, this throws and the new text remains only in the .tmp
        // file.
        if (!tmp.renameTo(f)) {
            f.delete()
            if (!tmp.renameTo(f)) error("cannot write ${f.name}")
        }
    }

    private fun encode(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    private fun decode(s: String) = Base64.getDecoder().decode(s)

    /** The app-owned graph's one place to publish the store. */
    interface Owner {
        val providers: ProviderStore
    }

    companion object {
        const val CHATGPT_NAME = "ChatGPT"
        private const val CONFIG_FILE = "providers.json"
        private const val KEY_FILE = "provider-keys.json"

        // Context window that older builds stored as the default.
        private const val LEGACY_DEFAULT_CONTEXT_TOKENS = 64_000
        private const val CHATGPT_HOST_FILE = "chatgpt-host.json"
        const val XAI_NAME = "xAI / Grok"
        private const val XAI_ACCOUNT = "xAI"
        const val OPENROUTER_NAME = "OpenRouter"
        const val OPENROUTER_SIGN_IN = "openrouter"
        private const val USE_MODEL = "model"
        private const val USE_MAIN = "main"
        private const val USE_NONE = "none"

        // Shared short-lived client for metadata requests.
        private val shortHttp: OkHttpClient by lazy {
            // This client has a 30 s read timeout and serves listings and sign-in calls; model
            // requests use the 120 s client below.
            NetProxy.shared.client(
                OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS),
            )
        }

        // Client for model requests, with a longer read timeout.
        private val http: OkHttpClient by lazy {
            NetProxy.shared.client(
                OkHttpClient.Builder()
                    .readTimeout(120, TimeUnit.SECONDS),
            )
        }

        /** The HTTP client used for model requests. */
        val modelHttp: OkHttpClient get() = http

        private val catalog: ModelCatalog by lazy { ModelCatalog(shortHttp) }

        private val defaultChatGptAuth: ChatGptAuth by lazy { ChatGptAuth(shortHttp) }

        private val defaultXaiAuth: XaiAuth by lazy { XaiAuth(shortHttp) }

        private val defaultOpenRouterAuth: OpenRouterAuth by lazy { OpenRouterAuth(shortHttp) }

        private const val PROBE_ID = "probe"
        private const val PROBE_MAX_TOKENS = 1024
        private const val PROBE_SYSTEM = "This is a connection test. Call the get_time tool now. Do not answer with text."

        private const val PROBE_TEXT = "What time is it? Use the get_time tool."
        private val PROBE_TOOL = ToolSpec("get_time", "Returns the current time.", """{"type":"object","properties":{}}""")

        /** Creates the app's store under the files directory's `settings` folder. */
        fun create(
            context: Context,
            usage: UsageSink,
            userAgent: String,
        ): ProviderStore = ProviderStore(
            File(context.applicationContext.filesDir, "settings"),
            KeystoreKeyCipher(),
            usage,
            userAgent = userAgent,
        )

        /**
         * Reads the store from the application graph; throws when the Application
         * does not implement [Owner].
         */
        fun get(context: Context): ProviderStore {
            val owner = context.applicationContext as? Owner
                ?: error(
                    "the Application (${context.applicationContext.javaClass.name}) must implement " +
                        "ProviderStore.Owner to give the model settings",
                )
            return owner.providers
        }

        /** Fetches a provider's advertised model list. */
        suspend fun listAvailable(kind: Kind, baseUrl: String, apiKey: String?, headers: Map<String, String>): ModelListResult =
            when (kind) {
                // Account providers list through the OpenAI-compatible catalog, with the access
                // token passed as the key.
                Kind.OpenAiCompat, Kind.OpenAiResponses, Kind.ChatGpt, Kind.Xai ->
                    catalog.openAiCompat(baseUrl, apiKey, headers)
                Kind.Anthropic -> catalog.anthropic(baseUrl, apiKey.orEmpty(), headers)
                Kind.Gemini -> catalog.gemini(baseUrl, apiKey.orEmpty(), headers)
            }

        /**
         * The endpoint a client is actually built from: a listed model's own
         * adapter when it names one that is not xAI's. See [modelFor].
         */
        internal fun adapterFor(
            cfg: ProviderConfig,
            endpoint: ModelEndpoint?,
        ): Pair<Kind, String> {
            // Without a listed endpoint, and always for xAI, the config's own kind and base apply.
            if (endpoint == null || cfg.kind == Kind.Xai) return cfg.kind to cfg.baseUrl
            // Any non-null endpoint on a non-xAI config replaces both the kind and the base URL.
            return Kind.of(endpoint.protocol) to endpoint.adapterBaseUrl
        }
    }
}
