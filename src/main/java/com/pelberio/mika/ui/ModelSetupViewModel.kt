/*
 * Holds the state and actions for a model setup screen: a form that adds a provider after probing
 * candidate models, per-role model picks, subscription and account sign-ins, and the choice of
 * speech model. All screen state lives in one MutableStateFlow. Store-backed fields are rebuilt by
 * snapshot, which init re-runs whenever the store lists, the speech choice or the sign-in flows
 * change, while in-flight markers (form test, listing, retest, manualPick, speechTesting) are
 * carried forward by copy. Most actions first mark state Running, then launch on scope, run store
 * work on io and finish with another snapshot. Probing runs probe, then probeModel, then
 * store.probe under a timeout, and folds errors into ProbeOutcome and ListProbe, which probeNote
 * turns into text.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.chatgpt.SignInException
import com.pelberio.mika.core.chatgpt.SignInFailure
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListFailure
import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelEndpoint
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.net.ProxyFailure
import com.pelberio.mika.core.oauth.AccountSignInException
import com.pelberio.mika.core.oauth.AccountSignInFailure
import com.pelberio.mika.core.oauth.DeviceChallenge
import com.pelberio.mika.core.oauth.signInWithOpenRouter
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AccountOutcome
import com.pelberio.mika.settings.ChatGptSignIns
import com.pelberio.mika.settings.DevicePrompt
import com.pelberio.mika.settings.ModelContextSettings
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProbeResult
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechSettings
import com.pelberio.mika.voice.SystemCapability
import com.pelberio.mika.voice.Transcriber

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 模型設定頁的狀態與動作：新增供應商表單、各角色選模、訂用登入與語音辨識模型。
 */
class ModelSetupViewModel(
    internal val store: ProviderStore,
    private val scope: CoroutineScope,
    internal val io: CoroutineDispatcher = Dispatchers.IO,
    private val browser: SignInBrowser? = null,
    private val signIns: ChatGptSignIns = ChatGptSignIns(scope),
    /**
     * 語音辨識設定。為 null 時語音選擇一律不動作。
     */
    private val speech: SpeechSettings? = null,
    /**
     * 每次快照時重讀一次系統語音能力。
     */
    private val systemSpeech: () -> SystemCapability = { SystemCapability(false, false) },
    /**
     * 給定供應商的語音轉寫客戶端。
     */
    internal val transcriber: (Provider) -> Transcriber = { p ->
        Transcriber(ProviderStore.modelHttp, store.clientHeaders(p))
    },
) {
    // 進行中的試測／存檔；新一次動作會先取消舊的。
    private var testJob: Job? = null

    // Built with snapshot at construction time, so the store and the speech and systemSpeech
    // parameters are read before any collector in init runs; the form starts on the first preset.
    internal val _state = MutableStateFlow(
        snapshot(ModelSetupUi(form = AddForm.of(ProviderPresets.all.first()))),
    )
    val state: StateFlow<ModelSetupUi> = _state.asStateFlow()

    // Maps a provider id to the failure text of its last speech-model test; pickSpeechModel drops
    // that provider's entry when a new test starts, and pickSpeech and clearSpeechProbe empty the
    // whole map.
    private val _speechProbe = MutableStateFlow<Map<String, String>>(emptyMap())
    val speechProbe: StateFlow<Map<String, String>> = _speechProbe.asStateFlow()

    // Holds at most one listing job per provider id; refresh checks isActive rather than removing
    // finished entries, so a completed job left in the map does not block a new refresh.
    private val refreshJobs = mutableMapOf<String, Job>()

    init {
        // 任一清單更動就重讀畫面狀態。
        scope.launch {
            // Each StateFlow emits its current value on collection, so this also triggers one sync
            // right away, and any later change to providers, configs or roles rebuilds every
            // store-derived field.
            merge(store.providers, store.configs, store.roles).collect { sync() }
        }
        // 語音選擇變動也要反映到畫面。
        speech?.let { s -> scope.launch { s.choice.collect { sync() } } }
        // 登入流程結束時把還停在進行中的 ChatGPT 登入狀態退回 Idle。
        scope.launch {
            // Only a state still at Running is reset, so a Failed result set by signInWithChatGpt
            // stays visible after the sign-in ends; this covers ends that did not go through that
            // method's own Idle or Failed update.
            signIns.running.collect { running ->
                if (!running) {
                    _state.update {
                        if (it.chatGptSignIn == ListState.Running) it.copy(chatGptSignIn = ListState.Idle) else it
                    }
                }
            }
        }
        scope.launch {
            signIns.device.collect { d ->
                _state.update {
                    // A null challenge clears the code and link to empty strings and the expiry to
                    // 0, which removes the device prompt.
                    it.copy(
                        accountSignIn = it.accountSignIn.copy(
                            userCode = d?.userCode.orEmpty(),
                            openUrl = d?.url.orEmpty(),
                            expiresAtMs = d?.expiresAt ?: 0L,
                        ),
                    )
                }
            }
        }
        scope.launch {
            signIns.outcome.collect { o ->
                if (o == null) return@collect
                // Replaces the whole account sign-in row with one that carries only the outcome's
                // failure, records the signed-in provider id for the screen to show once, and
                // snapshots so the new account row appears in the same update.
                _state.update {
                    snapshot(it.copy(accountSignIn = AccountSignInUi(failure = o.failure), signedInProvider = o.providerId))
                }
            }
        }
    }

    /** 以裝機的目前內容更新快照，保留進行中的操作狀態。 */
    internal fun snapshot(from: ModelSetupUi): ModelSetupUi {
        val providers = store.providers.value
        val configs = store.configs.value
        val roles = store.roles.value
        // Ids of providers that have a stored key; the check runs against the store for each
        // provider on every snapshot.
        val keyed = providers.filter { store.hasKey(it.id) }.map { it.id }.toSet()
        // 三種登入的狀態行都從這裡出：有該供應商才給，沒有就是 null。
        val chatGpt = store.chatGptProvider()?.let { p ->
            val session = store.chatGptSession(p.id)
            // A missing session gives an empty email and signedIn false, because null == true is
            // false.
            ChatGptAccount(session?.email.orEmpty(), session?.signedIn == true)
        }
        val xai = store.xaiProvider()?.let { p ->
            val session = store.accountSession(p.id)
            SubscriptionAccount(session?.label.orEmpty(), session?.signedIn == true)
        }
        // The OpenRouter row has no label, and it counts as signed in exactly when a key is stored
        // for that provider.
        val openRouter = store.openRouterAccount()?.let { p ->
            SubscriptionAccount("", store.hasKey(p.id))
        }
        // Overwrites only the fields read from the store, so the form, listing, retest, manualPick
        // and sign-in progress in from survive every resync.
        return from.copy(
            providers = providers,
            configs = configs,
            roles = roles,
            keyed = keyed,
            chatGptAccount = chatGpt,
            xaiAccount = xai,
            openRouterAccount = openRouter,
            speech = speech?.choice?.value ?: SpeechChoice.Auto,
            systemSpeech = systemSpeech(),
        )
    }

    private fun sync() = _state.update { snapshot(it) }

    fun openForm() = _state.update { it.copy(formOpen = true) }

    fun closeForm() {
        // 關表單就放棄任何在飛的試測。
        testJob?.cancel()
        // Resetting to the first preset also drops any typed key, unlike selectPreset, which keeps
        // it.
        _state.update {
            it.copy(
                form = AddForm.of(ProviderPresets.all.first()),
                formOpen = false,
            )
        }
    }

    fun selectPreset(label: String) {
        val preset = AddForm.presetFor(label)
        // Picking the preset that is already shown returns early, so the fields the user has
        // edited are not reset to the preset's defaults.
        if (preset.label == _state.value.form.preset) return
        // 換預設時保留已貼上的 key。
        val keepKey = _state.value.form.apiKey
        // The new form comes from the preset, so base URL, kind and model are replaced and only
        // the API key is carried over; going through edit also resets the test state and cancels
        // any probe.
        edit { AddForm.of(preset).copy(apiKey = keepKey) }
    }

    // Changing kind or base URL clears noList, since that flag described the old endpoint and
    // setManual relies on it.
    fun setKind(kind: ProviderConfig.Kind) = edit { it.copy(kind = kind, noList = false) }
    fun setBaseUrl(url: String) = edit { it.copy(baseUrl = url, noList = false) }
    fun setApiKey(key: String) = edit { it.copy(apiKey = key) }
    fun setModel(model: String) = edit { it.copy(model = model) }

    /**
     * 切換手動型號 id 模式。關掉就把 id 清空，但供應商本來就沒清單可挑時保留原本的值。
     */
    fun setManual(on: Boolean) = edit {
        // Example: turning manual off with noList false clears the model to an empty string; with
        // noList true the typed id is kept, because there is no list to pick from instead.
        it.copy(manual = on, model = if (on || it.noList) it.model else "")
    }

    /** 顯示名稱覆寫；超過上限就截到上限。 */
    fun setName(name: String) = edit {
        it.copy(
            name = if (name.codePointCount(0, name.length) > MAX_NAME) {
                name.substring(0, name.offsetByCodePoints(0, MAX_NAME))
            } else {
                name
            },
        )
    }

    // 改任何欄位都把試測結果退回 Idle（結果只對被測那一刻的欄位有效），並取消在飛的試測。
    private fun edit(change: (AddForm) -> AddForm) {
        testJob?.cancel()
        _state.update {
            it.copy(form = change(it.form).copy(test = ListState.Idle))
        }
    }

    // Takes the form as it is now; later edits go through edit, which cancels this job, so the
    // probe never runs against stale fields.
    fun testAndSave() {
        val f = _state.value.form
        if (!f.canTest) return
        testJob?.cancel()
        _state.update {
            it.copy(
                form = it.form.copy(test = ListState.Running),
                probeNote = null,
                saveWarning = null,
            )
        }
        // The suspend overload gets the captured form f, not the live state.
        testJob = scope.launch { testAndSave(f) }
    }

    /**
     * 跳過測試，直接以填入的型號存檔。
     */
    fun saveWithoutTest() {
        // Shows Running while saving so the form reads as busy; canSaveUntested guards entry the
        // same way canTest does in testAndSave.
        val f = _state.value.form
        if (!f.canSaveUntested) return
        testJob?.cancel()
        _state.update {
            it.copy(
                form = it.form.copy(test = ListState.Running),
                probeNote = null,
                saveWarning = null,
            )
        }
        testJob = scope.launch {
            val baseUrl = f.baseUrl.trim()
            val key = f.apiKey.trim()
            val model = f.model.trim()
            withContext(io) {
                // Connects with an empty model list and untested = true, so nothing is probed or
                // listed before the provider is saved.
                val p = store.connect(f.providerName, f.kind, baseUrl, key, emptyList(), f.sessionHeader, untested = true)
                // The typed model becomes the Main role, using the capabilities from the saved
                // option list, or the provider base when that id is not listed.
                use(ModelRole.Main, p, model, ModelOptions.ofProvider(p, store.list()))
            }
            _state.update {
                // Snapshot after the save so the new provider and role appear in the same update
                // that resets and closes the form.
                snapshot(it.copy(form = AddForm.of(ProviderPresets.all.first()), formOpen = false))
            }
        }
    }

    /**
     * 依序試測最多 [PROBE_CANDIDATES] 個候選型號，挑出第一個能呼叫工具的當主模型。
     * 第一個候選就失敗且原因與型號無關（key、網路）時直接擋下。
     */
    internal suspend fun probe(
        f: AddForm,
        baseUrl: String,
        key: String,
        models: List<ListedModel>,
    ): ListProbe {
        // Subscription kinds skip probing entirely and report no pick and no rejections.
        if (f.kind == ProviderConfig.Kind.ChatGpt || f.kind == ProviderConfig.Kind.Xai) {
            return ListProbe.Done(null, emptyList())
        }
        // Base capabilities come from the preset that matches the base URL, or from the custom
        // preset when none matches; merge combines them with the listed models.
        val base = (ProviderPresets.forBaseUrl(baseUrl) ?: ProviderPresets.custom).capabilities
        val options = ModelOptions.merge(models, base)
        val mismatched = mutableListOf<String>()
        // A candidate is kept when it has an explicit endpoint, when its protocols are unknown (it
        // is not listed or lists none), or when they include this kind's protocol; otherwise it is
        // recorded as mismatched.
        val usable = ModelOptions.candidates(options, f.familyTokens).filter { m ->
            val listed = models.firstOrNull { it.id == m }
            val protocols = listed?.protocols
            when {
                listed?.endpoint != null || protocols == null -> true
                f.kind.protocol in protocols -> true
                else -> {
                    mismatched += m
                    false
                }
            }
        }
        // Only when every candidate was dropped for protocol does this return, with up to three
        // skipped rejections and no network call; if nothing was dropped either, the fallback
        // below applies.
        if (usable.isEmpty() && mismatched.isNotEmpty()) {
            val reason = tr(R.string.model_reason_wrong_protocol)
            return ListProbe.Done(
                null,
                mismatched.take(PROBE_CANDIDATES).map { Rejected(it, reason, false, skipped = true) },
            )
        }
        // With no usable candidate, falls back to the first merged option; with no options at all
        // the loop does not run and the result is Done with no main and no rejections.
        val order = usable.ifEmpty { listOfNotNull(options.firstOrNull()?.id) }
        val rejected = mutableListOf<Rejected>()
        var firstServerError: String? = null
        for ((index, model) in order.take(PROBE_CANDIDATES).withIndex()) {
            val caps = options.first { it.id == model }.capabilities
            val endpoint = models.firstOrNull { it.id == model }?.endpoint
            when (
                val o = probeModel(
                    f.kind, baseUrl, key, f.sessionHeader, model, endpoint, caps, f.exampleKind, listMissing = false,
                )
            ) {
                // The first passing model wins and keeps earlier rejections for the note; e.g. A
                // answers without a tool call and B passes gives Done(B, [A]).
                ProbeOutcome.Passed -> return ListProbe.Done(model, rejected)
                is ProbeOutcome.NoToolCall -> rejected += Rejected(model, tr(R.string.model_reason_no_tools), false)
                is ProbeOutcome.Failed -> {
                    // A null modelReason marks a failure that is not about the model: key,
                    // network, proxy, unknown errors or timeout.
                    if (o.modelReason == null) {
                        // At index 0 this always blocks. At a later index with no server error so
                        // far, the failure is recorded and probing stops. After an earlier server
                        // error it blocks; e.g. A returns HTTP 500, then B times out, gives
                        // Blocked with B's timeout text.
                        if (firstServerError == null && index != 0) {
                            rejected += Rejected(model, o.message, false)
                            break
                        }
                        return ListProbe.Blocked(o.message)
                    }
                    // Model-specific failures are recorded and the loop goes on; the first
                    // server-side message is kept for the blocked case below.
                    rejected += Rejected(model, o.modelReason, o.notAvailable, o.serverSide)
                    if (o.serverSide && firstServerError == null) firstServerError = o.message
                }
            }
        }
        // 全部都是伺服器端錯誤時不算型號不合，整體擋下。
        if (rejected.isNotEmpty() && rejected.all { it.serverSide }) {
            // e.g. three candidates that each return HTTP 503 block the save with the first 503
            // message instead of reporting three unusable models.
            return ListProbe.Blocked(firstServerError ?: rejected.first().reason)
        }
        return ListProbe.Done(null, rejected)
    }

    // Turns a Done result into user text, or null when nothing was rejected.
    internal fun probeNote(r: ListProbe.Done): String? {
        if (r.rejected.isEmpty()) return null
        val names = r.rejected.joinToString(tr(R.string.list_sep)) { it.model }
        val first = r.rejected.first()
        // When a main model was found, the note names the rejected models, the first rejection's
        // reason and the model that was used instead.
        if (r.main != null) {
            return tr(R.string.model_probe_fallback, names, first.reason, r.main)
        }
        // True only when every rejection was a protocol skip, that is, nothing was actually
        // probed.
        val wrongProtocol = r.rejected.all { it.skipped }
        val head = if (wrongProtocol) {
            tr(R.string.model_probe_none_usable_protocol, first.model, first.reason)
        } else {
            tr(R.string.model_probe_none_usable, first.model, first.reason)
        }
        // A single rejection or a protocol-only result shows just the headline; otherwise a line
        // listing the tried models follows, in a separate wording when every one was reported
        // unavailable.
        if (r.rejected.size == 1 || wrongProtocol) return head
        val tried = if (r.rejected.all { it.notAvailable }) {
            tr(R.string.model_probe_tried_unavailable, names)
        } else {
            tr(R.string.model_probe_tried, names)
        }
        return head + "\n" + tried
    }

    // Runs one probe call on io under PROBE_TIMEOUT_MS and maps the store's result into a
    // ProbeOutcome with a user message and, for model-specific errors, a short reason.
    internal suspend fun probeModel(
        kind: ProviderConfig.Kind,
        baseUrl: String,
        key: String?,
        sessionHeader: String?,
        model: String,
        endpoint: ModelEndpoint?,
        caps: Capabilities,
        exampleKind: ProviderConfig.Kind,
        listMissing: Boolean,
    ): ProbeOutcome {
        val result = try {
            withContext(io) {
                withTimeout(PROBE_TIMEOUT_MS) {
                    store.probe(kind, baseUrl, key, sessionHeader, model, endpoint, caps)
                }
            }
        } catch (e: TimeoutCancellationException) {
            // A timeout is caught here and returned with no modelReason, so probe treats it like a
            // network failure; 20000 ms is shown as 20 seconds.
            return ProbeOutcome.Failed(tr(R.string.model_probe_timeout, model, (PROBE_TIMEOUT_MS / 1000).toInt()))
        }
        return when (result) {
            ProbeResult.ToolCalled -> ProbeOutcome.Passed
            ProbeResult.NoToolCall -> ProbeOutcome.NoToolCall(model)
            is ProbeResult.Failed -> when (val e = result.error) {
                is ModelError.ModelNotAvailable -> {
                    // Uses the error's detail and falls back to its message when detail is empty.
                    val detail = e.detail.ifEmpty { e.message.orEmpty() }
                    ProbeOutcome.Failed(
                        tr(R.string.model_probe_not_available, model, detail),
                        tr(R.string.model_reason_not_available, detail),
                        notAvailable = true,
                    )
                }
                is ModelError.ToolsUnsupported -> ProbeOutcome.Failed(
                    tr(R.string.model_probe_no_tools_pick, model),
                    tr(R.string.model_reason_no_tools),
                )
                is ModelError.ModelNotFound -> {
                    // listMissing selects the wording for a provider without a model list; every
                    // call in this class passes false.
                    val message = if (listMissing) {
                        tr(R.string.model_probe_not_found_no_list, model, ModelSetupCopy.modelExample(exampleKind))
                    } else {
                        tr(R.string.model_probe_not_found, model, ModelSetupCopy.modelExample(exampleKind))
                    }
                    ProbeOutcome.Failed(message, tr(R.string.model_reason_not_found))
                }
                is ModelError.Server -> ProbeOutcome.Failed(
                    tr(R.string.model_probe_failed, model, e.message.orEmpty()),
                    tr(R.string.model_reason_server, "HTTP " + e.status),
                    serverSide = true,
                )
                is ModelError.Proxy -> ProbeOutcome.Failed(tr(R.string.model_probe_failed, model, proxyReason(e)))
                else -> ProbeOutcome.Failed(tr(R.string.model_probe_failed, model, e.message.orEmpty()))
            }
        }
    }

    // Probes a model on an already saved provider, taking the key from the store and the
    // capabilities and endpoint from the saved lists.
    internal suspend fun probeSaved(p: Provider, model: String): ProbeOutcome {
        val options = ModelOptions.ofProvider(p, store.list())
        val caps = options.firstOrNull { it.id == model }?.capabilities ?: ModelOptions.baseOf(p)
        val endpoint = p.models?.firstOrNull { it.id == model }?.endpoint
        // The example model in not-found messages follows the preset that matches the host, or the
        // provider's own kind when no preset matches.
        val example = ProviderPresets.forHost(p.baseUrl)?.kind ?: p.kind
        return probeModel(
            p.kind, p.baseUrl, store.providerKey(p.id), p.sessionHeader, model, endpoint, caps, example,
            listMissing = false,
        )
    }

    fun signInWithChatGpt() {
        val browser = browser ?: return
        // Refuses to start while a ChatGPT sign-in is marked Running or any sign-in is running in
        // signIns.
        if (_state.value.chatGptSignIn == ListState.Running || signIns.running.value) return
        _state.update { it.copy(chatGptSignIn = ListState.Running) }
        signIns.start {
            val (listProblem, first) = try {
                withContext(io) { runSignInWithChatGpt(browser) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other exception is shown as a network failure unless it already is a
                // SignInException; the browser is sent back to the app on both success and
                // failure.
                val failure = e as? SignInException ?: SignInException(SignInFailure.Network, e.message.orEmpty(), e)
                signIns.recordFailure(failure)
                browser.returnToApp()
                _state.update {
                    it.copy(chatGptSignIn = ListState.Failed(ModelsCopy.chatGptFailure(failure.reason, failure.code)))
                }
                return@start
            }
            browser.returnToApp()
            val id = store.chatGptProvider()?.id
            _state.update {
                snapshot(
                    it.copy(
                        formOpen = false,
                        listing = if (listProblem != null && id != null) {
                            it.listing + (id to ListState.Failed(listProblem))
                        } else {
                            it.listing - (id ?: "")
                        },
                        chatGptSignIn = ListState.Idle,
                        chatGptWelcome = first,
                    ),
                )
            }
        }
    }

    fun cancelChatGptSignIn() {
        signIns.cancel()
        // Sets Idle directly rather than waiting for the running flow to turn false.
        _state.update { it.copy(chatGptSignIn = ListState.Idle) }
    }

    fun dismissChatGptWelcome() = _state.update { it.copy(chatGptWelcome = false) }

    fun signInWithAccount(provider: AccountProvider) {
        val browser = browser ?: return
        // Blocks a second sign-in of either kind while one is running.
        if (signIns.running.value || _state.value.accountSignIn.running ||
            _state.value.chatGptSignIn == ListState.Running
        ) {
            return
        }
        _state.update { it.copy(accountSignIn = AccountSignInUi(provider, true)) }
        // start returns whether the sign-in was accepted; when it was not, the row set above is
        // reset so the screen does not stay busy.
        val started = signIns.start(
            provider.target,
            tr(R.string.account_signin_notif_title),
            tr(R.string.account_signin_notif_body),
        ) {
            try {
                // On success the provider's listing row shows a listing failure or is cleared,
                // then the outcome with the provider id is handed to signIns.
                val (p, failed) = withContext(io) { startAccountSignIn(provider, browser) }
                browser.returnToApp()
                _state.update {
                    it.copy(
                        listing = if (failed != null) {
                            it.listing + (p.id to ListState.Failed(failed.message))
                        } else {
                            it.listing - p.id
                        },
                    )
                }
                signIns.finishAccount(AccountOutcome(provider.target, p.id))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Exceptions other than AccountSignInException are wrapped as a network failure;
                // the failure is recorded by provider name, reason name and code before the
                // outcome with the failure text is handed to signIns.
                val failure = e as? AccountSignInException
                    ?: AccountSignInException(AccountSignInFailure.Network, cause = e)
                signIns.recordAccountFailure(provider.name, failure.reason.name, failure.code)
                browser.returnToApp()
                signIns.finishAccount(
                    AccountOutcome(provider.target, failure = ModelsCopy.accountFailure(failure)),
                )
            }
        }
        if (!started) {
            _state.update { it.copy(accountSignIn = AccountSignInUi()) }
        }
    }

    // Signs in to xAI, publishing any device challenge through publishDevice, then lists models
    // with the session token against the session's API base, or a fixed default when that base is
    // blank.
    internal suspend fun connectXai(browser: SignInBrowser): Pair<Provider, ModelListResult> {
        val session = store.xaiAuth.signIn(browser::open, ::publishDevice)
        val existing = store.xaiProvider()
        val listed = store.listModels(
            ProviderConfig.Kind.Xai,
            session.apiBase.ifBlank { "https://api.x.ai/v1" },
            session.accessToken,
        )
        // If listing fails, the provider keeps the models already saved for it, or an empty list;
        // the raw listing result is returned so the caller can show the failure.
        val models = (listed as? ModelListResult.Ok)?.models ?: existing?.models.orEmpty()
        return store.connectAccount(session, models) to listed
    }

    internal suspend fun connectOpenRouter(browser: SignInBrowser): Pair<Provider, ModelListResult> {
        // The callback passes a failure text, or null when there is no error, to the browser page.
        val key = store.openRouterAuth.signInWithOpenRouter(browser::open) { e ->
            browser.page(e?.let { ModelsCopy.accountFailure(it) })
        }
        val existing = store.openRouterAccount()
        val listed = store.listModels(ProviderConfig.Kind.OpenAiCompat, "https://openrouter.ai/api/v1", key)
        // As with xAI, a failed listing falls back to the saved models, and the listing result is
        // returned with the provider.
        val models = (listed as? ModelListResult.Ok)?.models ?: existing?.models.orEmpty()
        return store.connectOpenRouter(key, models) to listed
    }

    private fun publishDevice(c: DeviceChallenge) {
        // Prefers the verification link that already carries the code; expiry is now plus seconds
        // times 1000, so 600 s becomes 600000 ms from now.
        val openUrl = c.verificationUriComplete ?: c.verificationUri
        val expiresAt = System.currentTimeMillis() + c.expiresInSec * 1000
        signIns.showDevice(DevicePrompt(c.userCode, openUrl, expiresAt))
    }

    fun cancelAccountSignIn() {
        signIns.cancel()
        _state.update { it.copy(accountSignIn = AccountSignInUi()) }
    }

    fun dismissAccountFailure() = _state.update { it.copy(accountSignIn = AccountSignInUi()) }

    fun signedInShown() = _state.update { it.copy(signedInProvider = null) }

    fun signOutAccount(providerId: String) {
        scope.launch {
            withContext(io) { runSignOutAccount(providerId) }
            // The provider's listing entry is dropped after sign-out, and the snapshot refreshes
            // the account rows.
            _state.update { snapshot(it.copy(listing = it.listing - providerId)) }
        }
    }

    fun useAsMain(providerId: String) {
        val p = store.provider(providerId) ?: return
        val options = ModelOptions.ofProvider(p, store.list())
        // Uses the default main model from the provider's options, else the first option; with no
        // options nothing happens.
        val m = ModelOptions.defaultMain(options) ?: options.firstOrNull()?.id ?: return
        pick(ModelRole.Main, providerId, m)
    }

    fun signOutChatGpt(providerId: String) {
        scope.launch {
            val revoked = withContext(io) { store.signOutChatGpt(providerId) }
            _state.update {
                // Sign-out always goes ahead; when the store reports that revoking was not
                // confirmed, a flag is set for the screen to show.
                snapshot(it.copy(listing = it.listing - providerId, chatGptRevokeUnconfirmed = !revoked))
            }
        }
    }

    fun setReasoningEffort(role: ModelRole, effort: String?) {
        // The store is written synchronously on the calling thread, and sync shows the change at
        // once without waiting for the store flows.
        store.setReasoningEffort(role, effort)
        sync()
    }

    fun setModelContext(configId: String, settings: ModelContextSettings): Boolean {
        // Returns the store's saved flag to the caller after the resync.
        val saved = store.setModelContext(configId, settings)
        sync()
        return saved
    }

    fun setModelVision(providerId: String, model: String, sees: Boolean) {
        store.setModelVision(providerId, model, sees)
        sync()
    }

    fun pick(role: ModelRole, providerId: String, model: String) {
        // Blank ids are ignored; an unknown provider id saves nothing but still resyncs.
        val m = model.trim()
        if (m.isEmpty()) return
        scope.launch {
            withContext(io) {
                store.provider(providerId)?.let { p ->
                    use(role, p, m, ModelOptions.ofProvider(p, store.list()))
                }
            }
            _state.update {
                // Only a Main pick clears the probe note and save warning left from the add form.
                snapshot(if (role == ModelRole.Main) it.copy(probeNote = null, saveWarning = null) else it)
            }
        }
    }

    fun choose(role: ModelRole, choice: RoleChoice) {
        scope.launch {
            withContext(io) { store.choose(role, choice) }
            sync()
        }
    }

    fun pickManual(role: ModelRole, providerId: String, model: String, onPicked: () -> Unit = {}) {
        val m = model.trim()
        // Ignores blank ids and a second pick for a provider whose pick is already running.
        if (m.isEmpty() || _state.value.manualPick[providerId] == ListState.Running) return
        val p = store.provider(providerId) ?: return
        _state.update { it.copy(manualPick = it.manualPick + (providerId to ListState.Running)) }
        scope.launch {
            val outcome = probeSaved(p, m)
            // A failed probe always blocks; a model that answers without calling a tool blocks
            // only the Main role, so the same model can still be saved for another role.
            val problem = when {
                outcome is ProbeOutcome.Failed -> outcome.message
                outcome is ProbeOutcome.NoToolCall && role == ModelRole.Main ->
                    tr(R.string.model_probe_no_tools_pick, m)
                else -> null
            }
            // A failure stays in manualPick for that provider until clearManualPick, and onPicked
            // is not called.
            if (problem != null) {
                _state.update {
                    it.copy(manualPick = it.manualPick + (providerId to ListState.Failed(problem)))
                }
                return@launch
            }
            withContext(io) { use(role, p, m, ModelOptions.ofProvider(p, store.list())) }
            _state.update {
                snapshot(
                    if (role == ModelRole.Main) {
                        it.copy(probeNote = null, saveWarning = null, manualPick = it.manualPick - providerId)
                    } else {
                        it.copy(manualPick = it.manualPick - providerId)
                    },
                )
            }
            // onPicked runs only after the role is saved and the snapshot shows it.
            onPicked()
        }
    }

    fun pickSpeech(choice: SpeechChoice) {
        // 供應商模型要先試過，走 pickSpeechModel。
        if (choice is SpeechChoice.Provider) return
        speech?.set(choice)
        _speechProbe.value = emptyMap()
        sync()
    }

    fun pickSpeechModel(providerId: String, model: String, onPicked: () -> Unit = {}) {
        val m = model.trim()
        val settings = speech ?: return
        // Only one speech test runs at a time across all providers.
        if (m.isEmpty() || _state.value.speechTesting != null) return
        val p = store.provider(providerId) ?: return
        _speechProbe.value = _speechProbe.value - providerId
        _state.update { it.copy(speechTesting = providerId) }
        scope.launch {
            val problem = try {
                // Detection runs under the timeout. The choice is saved only after it returns
                // without throwing.
                val method = withContext(io) { withTimeout(PROBE_TIMEOUT_MS) { transcriber(p).detect(p, store.providerKey(p.id), m) } }
                withContext(io) { MarkSpeechModelVerified(this@ModelSetupViewModel, p, m)() }
                settings.set(SpeechChoice.Provider(p.id, m, method))
                null
            } catch (e: TimeoutCancellationException) {
                tr(R.string.speech_pick_timeout, m, (PROBE_TIMEOUT_MS / 1000).toInt())
            } catch (e: CancellationException) {
                throw e
            } catch (e: ModelError) {
                // ModelError is caught as an exception and mapped to text by speechFailure.
                speechFailure(m, p, e)
            } catch (e: Exception) {
                tr(R.string.speech_pick_failed, e.message.orEmpty())
            }
            if (problem != null) {
                _speechProbe.value = _speechProbe.value + (providerId to problem)
            }
            // speechTesting is cleared on both success and failure; a failure stays listed in
            // speechProbe for that provider.
            _state.update { snapshot(it.copy(speechTesting = null)) }
            if (problem == null) onPicked()
        }
    }

    // Builds the same not-available and not-found texts as probeModel, and wraps every other error
    // in the speech failure text.
    private fun speechFailure(model: String, p: Provider, e: ModelError): String = when (e) {
        is ModelError.ModelNotAvailable -> tr(
            R.string.model_probe_not_available,
            model,
            e.detail.ifEmpty { e.message.orEmpty() },
        )
        is ModelError.ModelNotFound -> tr(
            R.string.model_probe_not_found,
            model,
            ModelSetupCopy.modelExample(ProviderPresets.forHost(p.baseUrl)?.kind ?: p.kind),
        )
        is ModelError.Proxy -> tr(R.string.speech_pick_failed, proxyReason(e))
        else -> tr(R.string.speech_pick_failed, e.message.orEmpty())
    }

    // Auth failures get their own text; every other proxy failure is shown as unreachable.
    private fun proxyReason(e: ModelError.Proxy): String = tr(
        if (e.failure == ProxyFailure.AuthFailed) R.string.net_proxy_auth_failed else R.string.net_proxy_unreachable,
    )

    fun clearSpeechProbe() {
        _speechProbe.value = emptyMap()
    }

    fun clearManualPick() = _state.update { it.copy(manualPick = emptyMap()) }

    fun retest(providerId: String) {
        val p = store.provider(providerId) ?: return
        // Only models the state reports as unverified for this provider are probed; with none, or
        // with a retest already running, nothing happens.
        val models = _state.value.unverified(p)
        if (models.isEmpty() || _state.value.retest[providerId] == ListState.Running) return
        _state.update { it.copy(retest = it.retest + (providerId to ListState.Running)) }
        scope.launch {
            var problem: String? = null
            // Probes each model in turn; a pass marks it verified, no tool call changes nothing,
            // and a failure overwrites problem, so only the last failure message is shown.
            for (model in models) {
                val outcome = probeSaved(p, model)
                if (outcome is ProbeOutcome.Failed) {
                    problem = outcome.message
                } else if (outcome == ProbeOutcome.Passed) {
                    withContext(io) { store.markVerified(providerId, model) }
                }
            }
            // The provider's retest row becomes Failed with that message, or Idle when no probe
            // failed.
            val after: ListState = problem?.let { ListState.Failed(it) } ?: ListState.Idle
            _state.update { snapshot(it.copy(retest = it.retest + (providerId to after))) }
        }
    }

    internal fun use(role: ModelRole, p: Provider, model: String, options: List<ModelOption>) {
        // Capabilities come from the matching option, or the provider base when that id is not in
        // the list.
        val caps = options.firstOrNull { it.id == model }?.capabilities ?: ModelOptions.baseOf(p)
        store.use(role, p.id, model, caps)
    }

    fun refresh(providerId: String) {
        val p = store.provider(providerId) ?: return
        // A listing already running for this provider is left alone.
        if (refreshJobs[providerId]?.isActive == true) return
        _state.update {
            it.copy(listing = it.listing + (providerId to ListState.Running))
        }
        refreshJobs[providerId] = scope.launch {
            val result = withContext(io) { ListModelsForProvider(this@ModelSetupViewModel, p)() }
            // Example: NotSupported stores an empty list and ends Idle, since probing decides what
            // works; any other failure stores nothing and shows the failure message.
            val models = when (result) {
                is ModelListResult.Ok -> result.models
                // 不提供清單的端點視為空清單；試測才是實情。
                is ModelListResult.Failed -> if (result.reason == ListFailure.NotSupported) emptyList() else null
            }
            if (models != null) withContext(io) { store.rememberModels(providerId, models) }
            val failure: ListState = if (result is ModelListResult.Failed && models == null) {
                ListState.Failed(result.message)
            } else {
                ListState.Idle
            }
            _state.update { s ->
                snapshot(s.copy(listing = s.listing + (providerId to failure)))
            }
        }
    }

    /** 對還沒有清單、也沒在列舉中的可列舉供應商各發一次重整。 */
    fun ensureListed() {
        // Providers with any listing entry, including Failed, are skipped, so a failed listing is
        // not retried here automatically.
        _state.value.providers
            .filter { it.models == null && _state.value.listing[it.id] == null && listable(it) }
            .forEach { refresh(it.id) }
    }

    // Sign-in providers need a stored key; ChatGPT and xAI kinds need a signed-in session; any
    // other kind can always be listed.
    private fun listable(p: Provider): Boolean =
        if (p.signIn != null) {
            store.hasKey(p.id)
        } else {
            when (p.kind) {
                ProviderConfig.Kind.ChatGpt -> store.chatGptSession(p.id)?.signedIn == true
                ProviderConfig.Kind.Xai -> store.accountSession(p.id)?.signedIn == true
                else -> true
            }
        }

    fun changeKey(providerId: String, apiKey: String) {
        val k = apiKey.trim()
        // A blank key is ignored.
        if (k.isEmpty()) return
        scope.launch {
            withContext(io) { store.updateProviderKey(providerId, k) }
            // 舊 key 的列舉結果作廢，改用新 key 重列。
            refreshJobs.remove(providerId)?.cancel()
            refresh(providerId)
        }
    }

    fun removeProvider(providerId: String) {
        scope.launch {
            withContext(io) { RemoveProviderTask(this@ModelSetupViewModel, providerId)() }
            // The listing entry of the removed provider is dropped before the snapshot.
            _state.update { snapshot(it.copy(listing = it.listing - providerId)) }
        }
    }

    companion object {
        /**
         * Limit for display names, counted in code points by setName.
         */
        const val MAX_NAME = 32
        /**
         * Most candidates probe tries, and most protocol skips it reports.
         */
        const val PROBE_CANDIDATES = 3
        /**
         * Per-probe timeout used for model probes and speech detection; shown to the user in whole
         * seconds.
         */
        const val PROBE_TIMEOUT_MS = 20_000L
    }

    // Blocked stops the save with one message; Done carries the chosen main model, or null, and
    // every rejection.
    internal sealed interface ListProbe {
        data class Blocked(val message: String) : ListProbe
        data class Done(val main: String?, val rejected: List<Rejected>) : ListProbe
    }

    internal sealed interface ProbeOutcome {
        /**
         * modelReason is null when the failure is not about the model itself; notAvailable and
         * serverSide drive the wording in probeNote and the blocking in probe.
         */
        data class Failed(
            val message: String,
            val modelReason: String? = null,
            val notAvailable: Boolean = false,
            val serverSide: Boolean = false,
        ) : ProbeOutcome

        data class NoToolCall(val model: String) : ProbeOutcome

        data object Passed : ProbeOutcome
    }

    // One candidate that was not chosen; skipped marks a protocol mismatch that was never probed.
    internal data class Rejected(
        val model: String,
        val reason: String,
        val notAvailable: Boolean,
        val serverSide: Boolean = false,
        val skipped: Boolean = false,
    )
}
