package com.pelberio.mika.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import com.pelberio.mika.voice.HoldToTalk
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.rememberGlassBackdrop
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.launch

/**
 * The chat: a top bar that opens the drawer, the conversation's exchanges ([ChatScreenBody]), and
 * the composer that sends a task, answers the run's question, or stops it.
 */
@Composable
fun ChatScreen(
    vm: ChatViewModel,
    issue: Prerequisites.Check,
    onFix: (Fix) -> Unit,
    phoneSetupNeeded: Boolean,
    status: SystemStatus,
    onOpenDrawer: () -> Unit,
    onOpenRun: (String) -> Unit,
    onOpenSource: (String?, String?) -> Unit,
    onOpenLink: (String) -> Unit,
    onOpenSpeechModel: () -> Unit = {},
    /** Settings, for a blocker the app has no direct fix for (accessibility turned off). */
    onOpenSettings: () -> Unit = {},
) {
    val c = MikaTheme.colors
    val context = LocalContext.current
    val ui = vm.ui.collectAsState()
    val kept = vm.keptPage.collectAsState()
    val app = context.applicationContext as MikaApp
    val frame = app.taskState.frames.collectAsState()
    val webOpen = app.tasks.webScreenOpen.collectAsState()
    val input = rememberSaveable { mutableStateOf("") }
    // Hold-to-talk puts what was said into the composer.
    val vh = rememberVoiceHold(app.voice) { said ->
        input.value = listOf(input.value.trim(), said.trim()).filter { it.isNotEmpty() }.joinToString(" ")
    }
    val voice = voiceState(vh)
    val list = rememberLazyListState()
    val menu = remember { MessageMenuHost() }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val menuSwipeY = remember { Animatable(0f) }
    val voicePressing = remember { mutableStateOf(false) }
    val topHeight = remember { mutableIntStateOf(0) }
    val composerHeight = remember { mutableIntStateOf(0) }
    val backdrop = rememberGlassBackdrop()
    val runMetrics = rememberRunMetrics(ui.value.exchanges.filter { !it.live }.mapNotNull { it.runId })
    // The screen is open as a live exchange comes in, or with one already in.
    LaunchedEffect(ui.value.exchanges.any { it.live }) { vm.onScreenOpened() }
    // The newest exchange stays in view as it grows.
    LaunchedEffect(ui.value.exchanges.size, ui.value.exchanges.lastOrNull()?.rows?.size) {
        if (ui.value.exchanges.isNotEmpty()) list.animateScrollToItem(ui.value.exchanges.lastIndex)
    }
    // The list dims while a hold is listening.
    SideEffect { voicePressing.value = vh?.holding == true && voice is HoldToTalk.State.Listening }
    CompositionLocalProvider(LocalMessageMenu provides menu) {
        Box(Modifier.fillMaxSize().background(c.bg).safeDrawingPadding().imePadding().testTag("chat")) {
            ChatScreenBody(
                menuOpen = menu.target != null, menuSwipeY = menuSwipeY, reduceMotion = MikaTheme.reduceMotion,
                backdrop = backdrop, listState = list, density = LocalDensity.current,
                ui = ui, input = input, vm = vm,
                openRun = onOpenRun,
                loadSource = { runId -> loadEvidenceSource(context, runId) },
                openSource = { runId, text -> onOpenSource(runId, text) },
                kept = kept.value, runMetrics = runMetrics,
                phoneSetupNeeded = phoneSetupNeeded,
                onPhoneSetup = { onFix(Fix.OpenPhoneSetup) },
                onOpenSettings = { StatusCopy.directFix(issue.blockers.firstOrNull() ?: return@ChatScreenBody)?.let(onFix) ?: onOpenSettings() },
                voicePressing = voicePressing, topOverlayHeightPx = topHeight, composerHeightPx = composerHeight,
            )
            Row(
                Modifier.fillMaxWidth().align(Alignment.TopStart).background(c.bg)
                    .onSizeChanged { topHeight.intValue = it.height }.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BarIconButton(icon = MikaIcons.chats, label = stringResource(R.string.drawer_open), onClick = onOpenDrawer)
                Spacer(Modifier.weight(1f))
                if (ui.value.exchanges.isNotEmpty()) {
                    BarIconButton(icon = MikaIcons.plus, label = stringResource(R.string.chat_new), onClick = vm::newConversation)
                }
            }
            Composer(
                ui.value, input.value, { input.value = it }, vm, issue,
                Modifier.align(Alignment.BottomCenter).background(c.bg).onSizeChanged { composerHeight.intValue = it.height },
                vh,
            )
            vh?.let { VoiceBarCover(it, voice, MikaTheme.reduceMotion, Modifier.align(Alignment.BottomCenter)) }
            // The listening card and the voice messages, just above the composer.
            vh?.let {
                Box(Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = with(LocalDensity.current) { composerHeight.intValue.toDp() })) {
                    VoiceFloat(it, voice, ChatCopy.voicePlaceholder(ui.value.composer), backdrop, MikaTheme.reduceMotion)
                }
            }
            // The phone screen the agent works on, in a window over the chat while a run goes on.
            AgentPip(
                pip = ui.value.pip,
                frame = frame.value,
                webContent = webOpen.value,
                reduceMotion = MikaTheme.reduceMotion,
                topInset = topHeight.intValue.toFloat(),
                bottomInset = composerHeight.intValue.toFloat(),
                onExpand = vm::expandPip,
                onCollapse = vm::collapsePip,
                onAttention = vm::attendPip,
                onClose = vm::closePip,
                onReopen = vm::reopenPip,
            )
            vh?.let { VoiceSheetHost(it, onOpenSpeechModel) }
            // A message's long-press menu; branching is offered on finished turns only.
            menu.target?.let { t ->
                // A steer ("s<id>") still waiting for the run can be taken back, or taken back into the composer.
                val steer = ui.value.exchanges.flatMap { it.steers }.find { "s${it.id}" == t.key && it.state.unconsumed && !it.remote }
                MessageMenu(
                    t, progress = { 1f },
                    onCopy = { clipboard.setText(AnnotatedString(t.text)); menu.close() },
                    onQuote = { vm.quote(t.from, t.text); menu.close() },
                    onSelect = { menu.select(t.key) },
                    onDismiss = menu::close,
                    onEdit = steer?.takeIf { editableSteer(it.text) }?.let { n -> { menu.close(); vm.editSteer(n.id)?.let { input.value = it } } },
                    onWithdraw = steer?.let { n -> { menu.close(); vm.withdrawSteer(n.id) } },
                    onBranch = vm.branchTurn(t.key)?.let { turn -> { menu.close(); scope.launch { copyBranchFrom(vm, turn, context, input) } } },
                    onBranchRetry = vm.retryTurn(t.key)?.let { turn -> { menu.close(); scope.launch { copyBranchBefore(vm, turn, context, input) } } },
                )
            }
        }
    }
}

/**
 * The pending quote and the attachment tray over the text field with send, or stop while a run goes on; in answer
 * mode the text answers the run's question.
 */
@Composable
private fun Composer(
    ui: ChatUi,
    input: String,
    onInput: (String) -> Unit,
    vm: ChatViewModel,
    issue: Prerequisites.Check,
    modifier: Modifier,
    vh: VoiceHold?,
) {
    val c = MikaTheme.colors
    // The system's document picker; the picked files go to the tray.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        vm.attach(uris.map { it.toString() })
    }
    Column(modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ui.quote?.let { QuoteChip(it, vm::clearQuote) }
        AttachmentTray(ui, vm)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (vh != null) {
                Icon(
                    MikaIcons.mic, contentDescription = stringResource(R.string.chat_voice_hold), tint = c.accent,
                    modifier = Modifier.padding(end = 8.dp).holdToTalk(vh) {}.testTag("chat-mic"),
                )
            }
            if (ui.attachEnabled) BarIconButton(
                icon = Icons.Outlined.AttachFile, label = stringResource(R.string.chat_attach),
                onClick = { pick.launch(arrayOf("*/*")) }, enabled = ui.composer == ComposerMode.Idle && !ui.importing,
            )
            OutlinedTextField(
                value = input,
                onValueChange = onInput,
                placeholder = {
                    Text(
                        stringResource(
                            when {
                                ui.composer == ComposerMode.Answer -> R.string.chat_placeholder_answer
                                ui.composer == ComposerMode.Busy -> R.string.chat_placeholder_busy
                                ui.exchanges.isNotEmpty() -> R.string.chat_placeholder_more
                                else -> R.string.chat_input_hint
                            },
                        ),
                    )
                },
                modifier = Modifier.weight(1f).testTag("chat-input"),
                maxLines = 5,
            )
            val text = input.trim()
            when {
                ui.composer == ComposerMode.Answer && text.isNotEmpty() ->
                    TextButton(onClick = { vm.answer(text); onInput("") }, modifier = Modifier.testTag("chat-send")) {
                        Text(stringResource(R.string.chat_send))
                    }
                ui.composer == ComposerMode.Busy && text.isEmpty() ->
                    TextButton(onClick = vm::cancel, modifier = Modifier.testTag("chat-stop")) {
                        Text(stringResource(R.string.chat_stop), color = c.bad)
                    }
                else -> TextButton(
                    onClick = { if (vm.send(text, issue)) onInput("") },
                    enabled = text.isNotEmpty() || ui.attachments.isNotEmpty(),
                    modifier = Modifier.testTag("chat-send"),
                ) { Text(stringResource(R.string.chat_send)) }
            }
        }
    }
}
