package com.pelberio.mika.about

import com.pelberio.mika.core.model.HttpSupport
import com.pelberio.mika.core.net.NetProxy
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks the latest GitHub release ([api]) against [currentVersionName], choosing the APK for [abis].
 * The last release seen is kept in [cache], so the About page knows it before the next check.
 */
class UpdateChecker(
    private val cache: File,
    private val currentVersionName: String,
    private val abis: List<String>,
    private val api: String = MikaLinks.LATEST_RELEASE_API,
    private val client: OkHttpClient = NetProxy.shared.client(
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS),
    ),
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(cached()?.let(::stateFor) ?: UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private fun stateFor(latest: ReleaseInfo, status: CheckStatus = CheckStatus.Idle, rounds: Int = 0) = UpdateState(
        status = status,
        latest = latest,
        update = latest.takeIf { AppVersion.isNewer(it.version, currentVersionName) },
        manualRounds = rounds,
    )

    private fun cached(): ReleaseInfo? = runCatching {
        Releases.fromJson(Json.parseToJsonElement(cache.readText()).jsonObject)
    }.getOrNull()

    /** Starts a check unless one is running; the state says how it went. */
    fun checkInBackground() {
        if (_state.value.status == CheckStatus.Checking) return
        _state.update { it.copy(status = CheckStatus.Checking) }
        scope.launch {
            val latest = runCatching { fetch() }.getOrNull()
            if (latest != null) runCatching { cache.writeText(Releases.toJson(latest).toString()) }
            _state.update { now ->
                if (latest == null) now.copy(status = CheckStatus.Failed, manualRounds = now.manualRounds + 1)
                else stateFor(latest, CheckStatus.Done, now.manualRounds + 1)
            }
        }
    }

    private suspend fun fetch(): ReleaseInfo {
        val request = Request.Builder().url(api)
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "Mika/$currentVersionName")
            .build()
        val result = HttpSupport.execute(client, request)
        check(result.ok) { "release check answered ${result.status}" }
        return Releases.fromGitHub(result.body, abis)
    }
}
