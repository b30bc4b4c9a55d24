/*
 * Builds the speech-recognition picker and an in-place credential sub-page for the Doubao entry.
 * SpeechModelScreen owns a ModelSetupViewModel, collects its state and probe results, and bundles
 * the pick handlers into one SpeechPickActions. That bundle is passed down to SpeechModelContent
 * and DoubaoSetupPage. A local doubaoOpen flag decides which of the two pages is drawn.
 * doubaoConfigured mirrors whether credentials are stored and is changed only by the save and
 * clear handlers.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.DoubaoCredentials
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechOptions
import com.pelberio.mika.voice.SystemSpeech

/**
 * 选 STT 语音识别的模型：系统识别、云端转写与各供应的语音模型。
 */
@Composable
fun SpeechModelScreen(store: ProviderStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // speech is null when the application object is not a MikaApp. In that case the configured
    // flag starts false, the mute flag defaults to false, and clearing does nothing. Saving throws
    // from checkNotNull, which the setup page catches and shows as a failed save.
    val speech = (context.applicationContext as? MikaApp)?.speech

    // 云端转写是否已登记密钥，以及是否打开它的设置页。
    var doubaoConfigured by remember { mutableStateOf(speech?.hasDoubaoCredentials == true) }
    var doubaoOpen by remember { mutableStateOf(false) }

    // The view model is created once, with no remember keys, so it keeps the scope and context
    // from the first composition. systemSpeech is passed as a lambda, so the capability is
    // recomputed with the current mute value each time the view model calls it.
    val vm = remember {
        ModelSetupViewModel(
            store = store,
            scope = scope,
            speech = speech,
            systemSpeech = {
                val muted = speech?.systemSilent?.value ?: false
                SystemSpeech.capability(context.applicationContext, muted)
            },
        )
    }
    val ui by vm.state.collectAsState()
    val probe by vm.speechProbe.collectAsState()
    // This effect sits above the doubaoOpen branch, so it stays in composition while the setup
    // page is shown. It runs once on entering the screen, not again on returning from the
    // sub-page.
    LaunchedEffect(Unit) {
        vm.ensureListed()
        // 进页时清掉上次残留的探测结果。
        vm.clearSpeechProbe()
    }

    // 选定后立刻换用并退回上页。
    val onPick = { choice: SpeechChoice -> vm.pickSpeech(choice); onBack() }
    // Unlike onPick, back navigation is handed to pickSpeechModel instead of being called here.
    // Whether and when the screen is left depends on that method.
    val onPickModel = { providerId: String, model: String -> vm.pickSpeechModel(providerId, model, onBack) }

    // 在本页就地打开云端转写设置页；返回键关掉它。
    val openDoubao = { doubaoOpen = true }
    // 保存即落地（写密钥 + 资源 id），并当场选用它。
    val saveDoubao = { apiKey: String, appId: String, token: String, resourceId: String ->
        checkNotNull(speech).saveDoubao(DoubaoCredentials(apiKey, appId, token), resourceId)
        doubaoConfigured = true
        vm.pickSpeech(SpeechChoice.Doubao(resourceId))
        doubaoOpen = false
    }
    // 选用已登记的云端转写。
    val useDoubao = { resourceId: String ->
        vm.pickSpeech(SpeechChoice.Doubao(resourceId)); doubaoOpen = false
    }
    // After the stored credentials are removed, the speech object's current choice is applied
    // again through pickSpeech. This keeps the view model's selection in step with whatever speech
    // reports after clearing.
    val clearDoubao = {
        speech?.clearDoubao()
        doubaoConfigured = false
        speech?.let { vm.pickSpeech(it.choice.value) }
        doubaoOpen = false
    }
    val closeDoubao = { doubaoOpen = false }

    // Rebuilt on every recomposition. Both pages receive the same handlers, so a pick from either
    // page updates the view model the same way.
    val actions = SpeechPickActions(
        pick = onPick,
        pickModel = onPickModel,
        openDoubao = openDoubao,
        saveDoubao = saveDoubao,
        useDoubao = useDoubao,
        clearDoubao = clearDoubao,
    )
    // While the sub-page is open, BackHandler sends the system back gesture to closeDoubao, so the
    // gesture closes the sub-page instead of leaving the screen. The early return keeps the list
    // from being drawn underneath.
    if (doubaoOpen) {
        BackHandler(onBack = closeDoubao)
        DoubaoSetupPage(ui.speech, doubaoConfigured, actions, closeDoubao)
        return
    }
    SpeechModelContent(ui, probe, actions, onBack, doubaoConfigured)
}

/**
 * The opt-in covers the BringIntoViewRequester API used for the failure note.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun SpeechModelContent(
    ui: ModelSetupUi,
    probe: Map<String, String>,
    actions: SpeechPickActions,
    onBack: () -> Unit,
    doubaoConfigured: Boolean = false,
) {
    val c = MikaTheme.colors
    val system = ui.systemSpeech
    val choice = ui.speech
    // The system row counts as selected for both System and Auto, but only while it is usable. For
    // example, with Auto and usable false, no system row is marked.
    val systemSelected = system.usable &&
        (choice == SpeechChoice.System || choice == SpeechChoice.Auto)

    Page(title = tr(R.string.role_speech), onBack = onBack) {
        Text(
            tr(R.string.speech_hint),
            color = c.ink2, fontSize = 14.5.sp, lineHeight = 22.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )

        GroupCard {
            systemSpeechCard(system, systemSelected, actions, choice)
        }

        // 云端转写一行。
        DoubaoRow(choice, doubaoConfigured, actions)

        SpeechOptions.groups(ui.providers).forEach { g ->
            val p = g.provider
            // testing is true only for the provider whose id matches ui.speechTesting. chosen is
            // set only when the choice is a Provider choice with this provider's id.
            val testing = ui.speechTesting == p.id
            val chosen = (choice as? SpeechChoice.Provider)
                ?.takeIf { it.providerId == p.id }?.model
            GroupLabel(ModelsCopy.providerName(p))
            // 当前选中但不在列表里的模型也列出来。
            val rows = if (chosen != null && chosen !in g.models) g.models + chosen else g.models
            GroupCard {
                providerGroupCard(rows, p, chosen, ui, actions, testing)
            }
            // 探测失败时显示原因，并滚到可见处。
            val failed = probe[p.id]
            if (failed != null) {
                val detail = remember { BringIntoViewRequester() }
                // Keyed on the message text, so a new failure message scrolls into view again, but
                // an unchanged one does not.
                LaunchedEffect(failed) { detail.bringIntoView() }
                FooterNote(
                    failed,
                    Modifier.bringIntoViewRequester(detail).testTag("speech-pick-failed"),
                    color = c.bad,
                )
            } else if (testing && rows.isNotEmpty()) {
                // 探测进行中。
                FooterNote(ModelSetupCopy.TESTING, Modifier.testTag("speech-pick-running"))
            }
        }

        FooterNote(tr(R.string.speech_footer), Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun DoubaoRow(choice: SpeechChoice, configured: Boolean, actions: SpeechPickActions) {
    val c = MikaTheme.colors
    GroupLabel(tr(R.string.speech_doubao_group))
    GroupCard {
        // A stored Doubao choice alone is not enough for selection: the row is marked only while
        // credentials are also registered.
        val selected = configured && choice is SpeechChoice.Doubao
        // With no Doubao choice, the row falls back to the duration resource id for both the quick
        // pick and the subtitle.
        val resourceId = (choice as? SpeechChoice.Doubao)?.resourceId
            ?: "volc.seedasr.sauc.duration"
        RadioRow(
            title = tr(R.string.speech_doubao_model),
            selected = selected,
            // 已登记且未选用时点即选用，否则打开设置页。
            onClick = { if (configured && !selected) actions.pick(SpeechChoice.Doubao(resourceId)) else actions.openDoubao() },
            subtitle = if (configured && selected) {
                tr(R.string.speech_doubao_configured, tr(planName(resourceId)))
            } else {
                tr(R.string.speech_doubao_note)
            },
            trailing = {
                Text(
                    tr(
                        if (configured) R.string.speech_doubao_doubao_using else R.string.speech_doubao_setup,
                    ),
                    color = if (configured) c.ink2 else c.accent,
                    fontSize = 14.sp,
                    modifier = Modifier.testTag(if (configured) "speech-doubao-use" else "speech-doubao-setup"),
                )
            },
        )
    }
}

/**
 * Only the exact concurrent id gets the concurrent label. Every other id, including unknown ones,
 * shows the duration label.
 */
private fun planName(resourceId: String): Int = if (resourceId == "volc.seedasr.sauc.concurrent")
    R.string.speech_doubao_concurrent
else
    R.string.speech_doubao_duration

@Composable
fun DoubaoSetupPage(
    choice: SpeechChoice,
    configured: Boolean,
    actions: SpeechPickActions,
    onBack: () -> Unit,
) {
    val c = MikaTheme.colors
    // Inputs always start empty and are never prefilled with stored secrets. The mode starts on
    // the API-key form.
    var legacy by remember { mutableStateOf(false) }
    var apiKeyInput by remember { mutableStateOf("") }
    var appId by remember { mutableStateOf("") }
    var accessToken by remember { mutableStateOf("") }
    // Seeded once from the current choice. Later changes to choice do not reset a plan the user
    // has already picked here.
    var resourceId by remember {
        mutableStateOf((choice as? SpeechChoice.Doubao)?.resourceId ?: "volc.seedasr.sauc.duration")
    }
    // 保存失败时在页上显示。
    var saveRejected by remember { mutableStateOf(false) }

    // 旧版凭证用 appId + token，新版只用 API Key；另一边留空。输入去掉首尾空白。
    val doubao = DoubaoCredentials(
        apiKey = if (legacy) "" else apiKeyInput.trim(),
        appId = if (legacy) appId.trim() else "",
        accessKey = if (legacy) accessToken.trim() else "",
    )
    // Checks all three inputs, including the hidden mode's fields. Those are always blank, because
    // switching modes clears every input.
    val unchangedSecrets = apiKeyInput.isBlank() && appId.isBlank() && accessToken.isBlank()
    // runCatching catches a throw from either handler, including checkNotNull in the save handler.
    // saveRejected becomes true on failure and false on success. On success the handlers close the
    // page; on failure it stays open.
    fun saveDoubao() {
        // 已登记且没填新密钥时只换资源规格；否则连密钥一起保存。
        saveRejected = runCatching {
            // With credentials already stored and nothing typed, only the plan is switched and the
            // stored secrets are kept.
            if (configured && unchangedSecrets) {
                actions.useDoubao(resourceId)
            } else {
                actions.saveDoubao(doubao.apiKey, doubao.appId, doubao.accessKey, resourceId)
            }
        }.isFailure
        // Inputs are cleared whether or not the save failed, so a rejected save must be typed
        // again.
        apiKeyInput = ""; appId = ""; accessToken = ""
    }

    Page(title = tr(R.string.speech_doubao_model), onBack = onBack) {
        Text(
            tr(R.string.speech_doubao_setup_hint),
            color = c.ink2, fontSize = 14.5.sp, lineHeight = 22.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
        )
        GroupLabel(tr(R.string.speech_doubao_credentials))
        SegmentedControl(
            options = listOf(tr(R.string.speech_doubao_new), tr(R.string.speech_doubao_legacy)),
            selected = if (legacy) 1 else 0,
            onSelect = {
                legacy = it == 1
                apiKeyInput = ""; appId = ""; accessToken = ""
            },
            modifier = Modifier.padding(bottom = 8.dp),
        )
        GroupCard {
            doubaoCredentialsCard(
                legacy,
                appId, { appId = it },
                accessToken, { accessToken = it },
                apiKeyInput, { apiKeyInput = it },
            )
        }

        GroupLabel(tr(R.string.speech_doubao_plan))
        GroupCard {
            doubaoPlanCard(resourceId) { resourceId = it }
        }
        FooterNote(tr(R.string.speech_doubao_privacy), Modifier.padding(top = 8.dp))
        MikaButton(
            tr(R.string.speech_doubao_save),
            onClick = ::saveDoubao,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("speech-doubao-save"),
            // 凭证有效，或已登记且没填新密钥（只换资源规格）时可存。
            enabled = doubao.valid || (configured && unchangedSecrets),
        )
        // Stays visible until a later save succeeds, since only saveDoubao resets it.
        if (saveRejected) {
            FooterNote(tr(R.string.speech_doubao_save_failed), Modifier.padding(top = 8.dp), color = c.bad)
        }
        // The remove link appears only with stored credentials. clearDoubao also closes this page.
        if (configured) {
            // 移除已登记的密钥：做成居中的文字链接。
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tr(R.string.speech_doubao_remove),
                    color = c.bad,
                    style = MikaType.body,
                    modifier = Modifier
                        .clip(MikaShapes.pill)
                        .clickable(onClick = actions.clearDoubao)
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .testTag("speech-doubao-remove"),
                )
            }
        }
    }
}

/** The phone's own recognizer, selectable while it is usable. */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.systemSpeechCard(
    system: com.pelberio.mika.voice.SystemCapability,
    selected: Boolean,
    actions: SpeechPickActions,
    choice: SpeechChoice,
) {
    RadioRow(
        title = tr(R.string.speech_system),
        selected = selected,
        onClick = { if (choice != SpeechChoice.System) actions.pick(SpeechChoice.System) },
        subtitle = tr(
            when {
                // Unavailability is checked first, so an unusable recognizer never shows the
                // on-device or online text.
                !system.usable -> R.string.speech_system_unavailable
                system.onDevice -> R.string.speech_system_on_device
                else -> R.string.speech_system_online
            },
        ),
        first = true,
        enabled = system.usable,
    )
}

/** A provider's speech models; the one [chosen] is selected, with a spinner while it is being tried. */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.providerGroupCard(
    rows: List<String>,
    p: com.pelberio.mika.settings.Provider,
    chosen: String?,
    ui: ModelSetupUi,
    actions: SpeechPickActions,
    testing: Boolean,
) {
    // Every provider's rows are disabled while any provider is being tested, not only the one
    // under test. first marks index 0.
    rows.forEachIndexed { i, model ->
        RadioRow(
            title = model,
            selected = model == chosen,
            onClick = { actions.pickModel(p.id, model) },
            first = i == 0,
            enabled = ui.speechTesting == null,
            titleStyle = ModelIdStyle,
            trailing = {
                if (testing && model == chosen) {
                    // The spinner appears only on the chosen row of the provider under test.
                    androidx.compose.material3.CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            },
        )
    }
}

/** Doubao's credentials: app id and access token (legacy) or one API key. */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.doubaoCredentialsCard(
    legacy: Boolean,
    appId: String, onAppId: (String) -> Unit,
    token: String, onToken: (String) -> Unit,
    apiKey: String, onApiKey: (String) -> Unit,
) {
    // Legacy mode shows app id (plain) and token (masked). The other mode shows a single masked
    // API key.
    if (legacy) {
        com.pelberio.mika.ui.components.InputRow(
            label = tr(R.string.speech_app_id), value = appId, onChange = onAppId, placeholder = "", first = true,
            modifier = Modifier.testTag("speech-doubao-appid"),
        )
        com.pelberio.mika.ui.components.InputRow(
            label = tr(R.string.speech_access_token), value = token, onChange = onToken, placeholder = "", secret = true,
            modifier = Modifier.testTag("speech-doubao-token"),
        )
    } else {
        com.pelberio.mika.ui.components.InputRow(
            label = tr(R.string.speech_api_key), value = apiKey, onChange = onApiKey, placeholder = "", first = true, secret = true,
            modifier = Modifier.testTag("speech-doubao-apikey"),
        )
    }
}

/** The two Doubao plans: by duration or concurrent. */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.doubaoPlanCard(resourceId: String, onPick: (String) -> Unit) {
    // The list order fixes the row order, duration first. The row matching resourceId is shown
    // selected.
    listOf("volc.seedasr.sauc.duration", "volc.seedasr.sauc.concurrent").forEachIndexed { i, id ->
        RadioRow(
            title = tr(planName(id)),
            selected = resourceId == id,
            onClick = { onPick(id) },
            first = i == 0,
        )
    }
}
