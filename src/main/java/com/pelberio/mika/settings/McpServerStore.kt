package com.pelberio.mika.settings

import com.pelberio.mika.core.cap.mcp.HttpMcpEndpoint
import com.pelberio.mika.core.cap.mcp.LegacySseMcpEndpoint
import com.pelberio.mika.core.cap.mcp.McpClientException
import com.pelberio.mika.core.cap.mcp.McpConnection
import com.pelberio.mika.core.cap.mcp.StdioMcpEndpoint
import com.pelberio.mika.core.cap.mcp.parseStdioCommand
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.resource.ResourceScope

import java.io.Closeable
import java.io.File
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Settings-owned MCP server configuration store.
 *
 * Non-secret config is JSON in [dir]/mcp-servers.json; tokens are encrypted with
 * [cipher] in a separate file.
 */
class McpServerStore(
    private val dir: File,
    private val cipher: KeyCipher,
    private val http: OkHttpClient = NetProxy.shared.client(
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(70, TimeUnit.SECONDS),
    ),
    /** Launches stdio servers; null when stdio servers are not available. */
    private val stdio: com.pelberio.mika.core.cap.mcp.McpStdioLauncher? = null,
) {
    private val file = File(dir, "mcp-servers.json")
    private val secretsFile = File(dir, "mcp-server-secrets.bin")
    /**
     * Unknown keys are skipped rather than failing the load, which would otherwise return an empty
     * list. Every field is written, including defaults.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Property initializers run in declaration order, so file and json must stay declared above
     * this load.
     */
    private val _servers = MutableStateFlow(loadServers())
    val servers: StateFlow<List<McpServerConfig>> = _servers.asStateFlow()

    /** OAuth client for servers with auth = "oauth". */
    private val oauth = com.pelberio.mika.core.cap.mcp.McpOAuth(http)
    /** Compact JSON for the token blobs kept in the secrets file. */
    private val tokenJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Live per-server health for the settings UI: what the last test or connect attempt
     * learned. In-memory only. Keyed by [McpServerConfig.id].
     */
    private val _health = MutableStateFlow<Map<String, McpHealth>>(emptyMap())
    val health: StateFlow<Map<String, McpHealth>> = _health.asStateFlow()

    /**
     * All mutators share the instance lock, so each read-modify-write of a file and its flow is
     * serialized.
     */
    @Synchronized
    fun add(name: String, url: String, token: String? = null): Result<McpServerConfig> =
        add(McpServerConfig(name = name.trim(), url = url.trim()), token)

    /** Adds a fully specified server; a non-blank [token] is stored encrypted. */
    @Synchronized
    fun add(config: McpServerConfig, token: String? = null): Result<McpServerConfig> {
        validate(config)?.let { return Result.failure(IllegalArgumentException(it)) }
        // The file is written before the flow is updated. If the write throws, memory and disk
        // keep the old list. The token is saved only after the config exists.
        val new = _servers.value + config
        saveConfigs(new)
        _servers.value = new
        if (!token.isNullOrBlank()) setToken(config.id, token)
        return Result.success(config)
    }

    /**
     * Replaces the non-secret config of the server with the same [McpServerConfig.id].
     * The token is untouched; change it explicitly via [setToken].
     */
    @Synchronized
    fun update(config: McpServerConfig): Result<McpServerConfig> {
        validate(config)?.let { return Result.failure(IllegalArgumentException(it)) }
        // An id that matches no server leaves the list unchanged, but it is still rewritten and
        // success is returned.
        val new = _servers.value.map { if (it.id == config.id) config else it }
        saveConfigs(new)
        _servers.value = new
        return Result.success(config)
    }

    /** Remove drops the config AND its token. */
    @Synchronized
    fun remove(id: String) {
        val new = _servers.value.filterNot { it.id == id }
        saveConfigs(new)
        _servers.value = new

        // Forget the bearer token AND any OAuth tokens the server owned.
        val secrets = loadSecrets().toMutableMap()
        // The secrets file is rewritten only when a bearer or OAuth entry was actually removed.
        val hadToken = secrets.remove(id) != null
        val hadOAuth = secrets.remove(OAUTH_PREFIX + id) != null
        if (hadToken || hadOAuth) saveSecrets(secrets)
    }

    @Synchronized
    fun setEnabled(id: String, enabled: Boolean) {
        val new = _servers.value.map { if (it.id == id) it.copy(enabled = enabled) else it }
        saveConfigs(new)
        _servers.value = new
    }

    /**
     * Decrypts the whole secrets file on every call.
     */
    @Synchronized
    fun token(id: String): String? = loadSecrets()[id]

    @Synchronized
    fun setToken(id: String, token: String?) {
        val secrets = loadSecrets().toMutableMap()
        // A null or blank token deletes the entry. Stored tokens are trimmed.
        if (token.isNullOrBlank()) secrets.remove(id) else secrets[id] = token.trim()
        saveSecrets(secrets)
    }

    /** Returns failure reason for invalid server configs; http requires an explicit local opt-in. */
    fun validate(config: McpServerConfig): String? {
        if (config.name.isBlank()) return "name is required"
        // stdio servers have no URL: validate the command line instead.
        if (config.transport == "stdio") {
            if (config.command.isBlank()) return "command is required"
            if (config.command.length > 4_000) return "command is too long"
            // A newline or NUL would split or cut off the command line.
            if (config.command.any { it == '\n' || it == '\u0000' }) return "command must be one line"
            return null
        }
        val url = config.url.toHttpUrlOrNull() ?: return "invalid URL"
        // Credentials go through the auth setting, never in the URL.
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return "URL must not contain user info"
        // Checked before the scheme, so these hosts are refused even over https.
        if (isBlockedHost(url.host)) return "this host is not allowed"
        return when (url.scheme) {
            "https" -> null
            "http" -> when {
                // The opt-in is checked before the host, so the message says which of the two
                // conditions failed.
                !config.allowLocalHttp -> "HTTP is only allowed for local/private servers after enabling it"
                !isLocalHost(url.host) -> "HTTP is only allowed for local/private hosts"
                else -> null
            }
            else -> "URL must be https (or http for a local server)"
        }
    }

    /** Connect once and list the server's tools, recording the outcome in [health]. */
    suspend fun test(
        config: McpServerConfig,
        /** Workspace the probe's stdio session is keyed by; defaults to the Settings sentinel. */
        workspace: String = SETTINGS_WORKSPACE,
    ): Result<McpTestResult> {
        validate(config)?.let { return Result.failure(IllegalArgumentException(it)) }
        // Auth failures, such as a missing OAuth login, are recorded in health and returned rather
        // than thrown. Cancellation is rethrown so it is never reported as a server failure.
        val headers = try {
            authHeaders(config)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            _health.update { it + (config.id to healthFailure(e)) }
            return Result.failure(e)
        }
        val endpoint = openEndpoint(config, headers, workspace)
            .getOrElse {
                _health.update { map -> map + (config.id to healthFailure(it)) }
                return Result.failure(it)
            }
        // The probe endpoint is closed in every outcome, including when tools() throws.
        try {
            val result = McpTestResult(
                serverName = when (endpoint) {
                    is HttpMcpEndpoint -> endpoint.serverName
                    is LegacySseMcpEndpoint -> endpoint.serverName
                    is StdioMcpEndpoint -> endpoint.serverName
                    else -> null
                },
                instructions = when (endpoint) {
                    is HttpMcpEndpoint -> endpoint.instructions
                    is LegacySseMcpEndpoint -> endpoint.instructions
                    is StdioMcpEndpoint -> endpoint.instructions
                    else -> null
                },
                tools = endpoint.tools().map { it.name },
            )
            // A probe that listed the tools IS a connect pass: record it as such.
            _health.update {
                // Positional order is ok, detail, tools, lastCheckedAt.
                it + (config.id to McpHealth(true, null, result.tools, System.currentTimeMillis()))
            }
            return Result.success(result)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            _health.update { it + (config.id to healthFailure(e)) }
            return Result.failure(e)
        } finally {
            (endpoint as? Closeable)?.close()
        }
    }

    /** Tests [config] as [test] does and gives the outcome as a health entry. */
    suspend fun testConnection(config: McpServerConfig): McpHealth =
        test(config).fold({ McpHealth.Ok(it.tools, System.currentTimeMillis()) }, { healthFailure(it) })

    /**
     * Test every ENABLED server concurrently. Each server's outcome is reported separately,
     * so one bad server does not hide the rest.
     */
    suspend fun testAll(): List<Result<McpTestResult>> = coroutineScope {
        // Results are in the order of the enabled servers.
        _servers.value.filter { it.enabled }
            .map { config -> async { test(config) } }
            .awaitAll()
    }

    /**
     * Opens [connections] on the IO dispatcher as a resource of [owner]; when [owner]
     * releases it, every opened endpoint is closed via [McpConnections.close].
     */
    suspend fun connectionsFor(
        owner: ResourceScope,
        resultStore: com.pelberio.mika.core.cap.mcp.McpResultStore? = null,
        workspace: String = SETTINGS_WORKSPACE,
        budgetMs: Long = CONNECT_BUDGET_MS,
    ): McpConnections = owner.acquire(
        Dispatchers.IO,
        create = { connections(resultStore, workspace, budgetMs) },
        release = { it.close() },
    )

    /**
     * Fan out one connect attempt per ENABLED server, bounded by [budgetMs] for the whole
     * pass. Anything that misses the budget is reported as a failure entry. Each attempt
     * narrows to a [McpConnection] (owning its cache + cap + trust) or a failure reason.
     * Failures are RETURNED per server, not raised, so one bad server does not hide the
     * healthy ones.
     */
    suspend fun connections(
        resultStore: com.pelberio.mika.core.cap.mcp.McpResultStore? = null,
        /** Workspace that keys stdio sessions. */
        workspace: String = SETTINGS_WORKSPACE,
        /** Whole-pass connect budget. */
        budgetMs: Long = CONNECT_BUDGET_MS,
    ): McpConnections {
        // The enabled list is read once, so edits made during the pass do not affect it.
        val enabled = _servers.value.filter { it.enabled }
        val connected = ConcurrentHashMap<String, Result<McpConnection>>()
        try {
            // The timeout block returns only after every launched attempt finishes, or the budget
            // runs out and the unfinished ones are cancelled. Results written before that point
            // stay in the map, which is concurrent because the attempts write to it in parallel.
            withTimeoutOrNull(budgetMs) {
                enabled.forEach { config ->
                    launch {
                        connected[config.id] = attempt(config, resultStore, workspace)
                    }
                }
            }
        } catch (t: Throwable) {
            // If the pass itself fails or the caller is cancelled, the endpoints that did open are
            // closed before rethrowing, so none are left running without an owner.
            connected.values.forEach { res ->
                res.getOrNull()?.endpoint?.let { (it as? Closeable)?.let { c -> runCatching { c.close() } } }
            }
            throw t
        }
        // Rounds the budget up to whole seconds: 15000 ms gives "15 s", 15500 ms gives "16 s".
        val late = "did not connect within ${(budgetMs + 999) / 1000} s; skipped for this task"
        val all = enabled.map { config ->
            val finished = connected[config.id] ?: run {
                val failure = Result.failure<McpConnection>(McpClientException(late))
                // Record the timeout in health too, so the UI row does not stay stale.
                _health.update { it + (config.id to McpHealth(false, late, emptyList(), System.currentTimeMillis())) }
                failure
            }
            config to finished
        }
        val ok = all.mapNotNull { (config, res) -> res.getOrNull()?.let { config to it } }
        val failures = all.mapNotNull { (config, res) ->
            res.exceptionOrNull()?.let { config.id to (it.message ?: it.javaClass.simpleName) }
        }
        // Makes close idempotent, so the scope release in connectionsFor and an explicit close do
        // not close endpoints twice.
        val closed = AtomicBoolean(false)
        return McpConnections(ok.map { it.second }, close = {
            if (closed.compareAndSet(false, true)) {
                ok.forEach { (_, conn) -> (conn.endpoint as? Closeable)?.let { runCatching { it.close() } } }
            }
        }, failures = failures)
    }

    private suspend fun attempt(
        config: McpServerConfig,
        resultStore: com.pelberio.mika.core.cap.mcp.McpResultStore?,
        workspace: String,
    ): Result<McpConnection> {
        val endpoint = try {
            // stdio servers skip auth resolution entirely.
            val headers = if (config.transport == "stdio") emptyMap() else authHeaders(config)
            openEndpoint(config, headers, workspace)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // Wrap the endpoint with the server's budget, trust mode and tool allow-list.
        val result = endpoint.map {
            McpConnection(
                endpoint = it,
                resultStore = resultStore,
                maxCostUnits = config.maxCostUnits,
                previewChars = config.previewChars,
                trust = if (config.trust == "trust-annotations")
                    com.pelberio.mika.core.cap.mcp.McpTrust.TrustAnnotations
                else com.pelberio.mika.core.cap.mcp.McpTrust.Restricted,
                allowedTools = config.allowedTools?.toSet(),
            )
        }
        // Tools are listed once, outside the health update; a failed listing closes the endpoint.
        val listed = try {
            result.getOrNull()?.endpoint?.tools()?.map { it.name }
        } catch (t: Throwable) {
            result.getOrNull()?.endpoint?.let { (it as? Closeable)?.let { c -> runCatching { c.close() } } }
            if (t !is Exception || t is kotlinx.coroutines.CancellationException) throw t
            _health.update { it + (config.id to healthFailure(t)) }
            return Result.failure(t)
        }
        // Every connect attempt updates the server's health entry for the settings UI.
        _health.update { map ->
            map + (config.id to result.exceptionOrNull().let { err ->
                if (err == null) {
                    // MutableStateFlow.update may rerun this lambda when another writer races it;
                    // the tools were already listed above, so a rerun does not list them again.
                    val tools = listed.orEmpty()
                    McpHealth(ok = true, detail = null, tools = tools, lastCheckedAt = System.currentTimeMillis())
                } else McpHealth(ok = false, detail = err.message ?: err.javaClass.simpleName,
                    tools = emptyList(), lastCheckedAt = System.currentTimeMillis())
            })
        }
        return result
    }

    /**
     * Open one endpoint of the configured transport. stdio launches the server command
     * through [stdio]; both HTTP transports pass the resolved auth headers.
     * [workspace] keys stdio sessions; ignored for HTTP transports.
     */
    private suspend fun openEndpoint(
        config: McpServerConfig,
        headers: Map<String, String>,
        workspace: String,
    ): Result<com.pelberio.mika.core.cap.mcp.McpEndpoint> = try {
        // Any transport value other than "stdio" or "http-sse" connects as streamable HTTP.
        when (config.transport) {
            "stdio" -> {
                val launcher = stdio
                    ?: throw IllegalStateException("stdio MCP servers are not available on this build")
                val argv = parseStdioCommand(config.command)
                com.pelberio.mika.core.cap.mcp.StdioMcpEndpoint.connect(
                    key = config.id,
                    argv = argv,
                    launcher = launcher,
                    workspace = workspace,
                    callTimeoutSec = config.timeoutSec,
                    clientName = "xingling",
                    clientVersion = "1.5.229",
                )
            }
            "http-sse" -> com.pelberio.mika.core.cap.mcp.LegacySseMcpEndpoint.connect(
                key = config.id, url = config.url, http = http, headers = headers,
                callTimeoutSec = config.timeoutSec, clientName = "xingling", clientVersion = "1.5.229",
            )
            else -> com.pelberio.mika.core.cap.mcp.HttpMcpEndpoint.connect(
                key = config.id, url = config.url, http = http, headers = headers,
                callTimeoutSec = config.timeoutSec, clientName = "xingling", clientVersion = "1.5.229",
            )
        }
    } catch (cc: kotlinx.coroutines.CancellationException) {
        throw cc
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Per-connect auth: a valid OAuth token when the server uses OAuth, else the stored
     *  bearer. OAuth with no stored tokens throws [McpOAuthException]. A token that is no
     *  longer fresh is refreshed here and re-persisted before the connect. */
    private suspend fun authHeaders(config: McpServerConfig): Map<String, String> {
        // stdio has no transport auth.
        if (config.transport == "stdio") return emptyMap()
        val headers = config.headers.toMutableMap()
        if (config.auth == "oauth") {
            val tokens = oauthTokens(config.id) ?: throw com.pelberio.mika.core.cap.mcp.McpOAuthException("oauth_login_required")
            // Refreshed tokens are persisted before use, so the stored set always matches what was
            // last sent. A refresh failure propagates to the caller.
            val fresh = if (tokens.isFresh()) tokens else oauth.refresh(tokens).also { setOAuthTokens(config.id, it) }
            headers["Authorization"] = "Bearer ${fresh.accessToken}"
        } else token(config.id)?.let { headers["Authorization"] = "Bearer $it" }
        return headers
    }

    /** Stored OAuth tokens for a server, or null when none are stored or they can't be read. */
    @Synchronized
    fun oauthTokens(id: String): com.pelberio.mika.core.cap.mcp.McpOAuthTokens? =
        loadSecrets()[OAUTH_PREFIX + id]?.let { blob ->
            runCatching {
                // An undecodable blob yields null, which authHeaders treats as login required.
                tokenJson.decodeFromString(com.pelberio.mika.core.cap.mcp.McpOAuthTokens.serializer(), blob)
            }.getOrNull()
        }

    @Synchronized
    fun setOAuthTokens(id: String, tokens: com.pelberio.mika.core.cap.mcp.McpOAuthTokens) {
        val secrets = loadSecrets().toMutableMap()
        secrets[OAUTH_PREFIX + id] = tokenJson.encodeToString(
            com.pelberio.mika.core.cap.mcp.McpOAuthTokens.serializer(), tokens,
        )
        saveSecrets(secrets)
    }

    @Synchronized
    fun clearOAuth(id: String) {
        val secrets = loadSecrets().toMutableMap()
        if (secrets.remove(OAUTH_PREFIX + id) != null) saveSecrets(secrets)
    }

    /**
     * Run the OAuth authorization-code flow for [config]: discover, register a client,
     * open [openBrowser] to the consent page, capture the code on a loopback redirect,
     * exchange it, persist the tokens.
     *
     * [openBrowser] receives the authorize URL and must hand it to the system browser.
     * The loopback listener is closed in every outcome.
     */
    suspend fun authorize(
        config: McpServerConfig,
        openBrowser: (String) -> Unit,
    ): Result<com.pelberio.mika.core.cap.mcp.McpOAuthTokens> {
        validate(config)?.let { return Result.failure(IllegalArgumentException(it)) }
        // A stdio config passes validate without a URL, so it fails here with "invalid URL".
        val serverUrl = config.url.toHttpUrlOrNull()
            ?: return Result.failure(IllegalArgumentException("invalid URL"))
        // If the listener cannot open, the call fails before any network request.
        val loopback = try {
            com.pelberio.mika.core.oauth.LoopbackCallback.open()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
        return try {
            // use closes the loopback listener on success, failure, timeout and cancellation.
            loopback.use { cb ->
                val server = oauth.discover(serverUrl)
                val redirect = cb.redirectUri("127.0.0.1")
                val registration = oauth.register(server, redirect)
                val attempt = oauth.newAttempt(redirect)
                openBrowser(oauth.authorizeUrl(server, registration, attempt, server.resource))
                var tokens: com.pelberio.mika.core.cap.mcp.McpOAuthTokens? = null
                var failed: Exception? = null
                // Only a redirect carrying this attempt's `state` is handled.
                val params = cb.await(300_000L, { hit ->
                    hit["state"] == attempt.state
                }) { hit ->
                    try {
                        // Provider errors are checked before the code is read.
                        oauth.readCallbackError(hit, attempt)?.let { failed = it; return@await oauthPage(false) }
                        tokens = oauth.exchange(
                            server, registration, oauth.readCode(hit, attempt), attempt, server.resource,
                        )
                        // Tokens are persisted inside the handler, before the success page is
                        // served.
                        tokens?.let { setOAuthTokens(config.id, it) }
                        oauthPage(true)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failed = e
                        oauthPage(false)
                    }
                } ?: throw com.pelberio.mika.core.cap.mcp.McpOAuthException("oauth_timeout")
                // An error captured in the handler is rethrown only after the browser has received
                // its page.
                failed?.let { throw it }
                Result.success(tokens ?: throw com.pelberio.mika.core.cap.mcp.McpOAuthException("oauth_no_token"))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun healthFailure(error: Throwable): McpHealth =
        McpHealth(ok = false, detail = error.message ?: error.javaClass.simpleName,
            tools = emptyList(), lastCheckedAt = System.currentTimeMillis())

    /**
     * HTML shown in the browser tab that received the redirect.
     */
    private fun oauthPage(ok: Boolean): String = if (ok)
        "<html><body><h3>xingling: 登录成功</h3><p>Sign-in complete. You can return to Mika.</p></body></html>"
    else "<html><body><h3>xingling: 登录失败</h3><p>Sign-in failed. Return to xingling and try again.</p></body></html>"

    /**
     * A missing or unreadable file yields an empty list. An unreadable file is first copied aside,
     * so the next save, which replaces the file with that list, does not lose its contents.
     */
    private fun loadServers(): List<McpServerConfig> =
        runCatching {
            if (!file.isFile) emptyList()
            else json.decodeFromString(
                ListSerializer(McpServerConfig.serializer()),
                file.readText(),
            )
        }.onFailure { runCatching { file.copyTo(File(dir, "mcp-servers.json.bad"), overwrite = true) } }
            .getOrDefault(emptyList())

    private fun saveConfigs(configs: List<McpServerConfig>) {
        atomicWrite(file) {
            json.encodeToString(ListSerializer(McpServerConfig.serializer()), configs)
        }
    }

    /**
     * A missing file, a failed decrypt or bad JSON yields an empty map. The next saveSecrets then
     * writes only the entries passed to it.
     */
    private fun loadSecrets(): Map<String, String> =
        runCatching {
            if (!secretsFile.isFile) emptyMap()
            else {
                val plain = cipher.decrypt(secretsFile.readBytes()).toString(Charsets.UTF_8)
                val obj = Json.parseToJsonElement(plain).jsonObject
                // A non-primitive value makes jsonPrimitive throw, which empties the whole map.
                obj.entries.associate { (k, v) -> k to v.jsonPrimitive.content }
            }
        }.getOrDefault(emptyMap())

    private fun saveSecrets(secrets: Map<String, String>) {
        // JsonObject.toString produces compact JSON with string escaping, which loadSecrets parses
        // back.
        val plain = JsonObject(
            secrets.mapValues { (_, token) -> JsonPrimitive(token) },
        ).toString()
        atomicWriteBytes(secretsFile) { cipher.encrypt(plain.toByteArray(Charsets.UTF_8)) }
    }

    private fun atomicWrite(target: File, text: () -> String) {
        atomicWriteBytes(target) { text().toByteArray(Charsets.UTF_8) }
    }

    /** Writes through a temp file that is then atomically moved over [target]. */
    private fun atomicWriteBytes(target: File, bytes: () -> ByteArray) {
        // Creates the directory on first write, so a fresh install needs no setup.
        dir.mkdirs()
        // The temp file sits beside the target, so the move stays in one directory, as ATOMIC_MOVE
        // requires. Readers see either the old file or the new one.
        val tmp = File(target.path + ".tmp")
        tmp.writeBytes(bytes())
        java.nio.file.Files.move(
            tmp.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private fun isLocalHost(host: String): Boolean {
        if (host == "localhost" || host == "127.0.0.1" || host == "::1") return true
        if (host.startsWith("10.") || host.startsWith("192.168.")) return true
        return host.contains(Regex("^172\\.(1[6-9]|2[0-9]|3[01])\\."))
    }

    private fun isBlockedHost(host: String): Boolean {
        // Metadata-service and link-local addresses are refused for every scheme.
        if (host == "169.254.169.254" || host == "metadata.google.internal") return true
        if (host.startsWith("169.254.") || host == "0.0.0.0") return true
        if (host == "::" || host == "[::]" || host.startsWith("fd00:ec2:") || host.startsWith("fe80:")) return true
        return false
    }

    companion object {
        /** Default whole-pass connect budget for [connections]. */
        const val CONNECT_BUDGET_MS = 15_000L
        /** Sentinel workspace for the Settings-side test/connections pass. */
        const val SETTINGS_WORKSPACE = "mcp-settings"
        /** Secrets-file key prefix for a server's OAuth tokens. */
        private const val OAUTH_PREFIX = "oauth:"
    }
}
