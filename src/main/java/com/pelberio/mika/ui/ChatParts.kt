package com.pelberio.mika.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.record.ConversationTokens
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.ui.viewer.FileViewerActivity

private val Bubble = RoundedCornerShape(14.dp)

/** The empty chat: a prompt and example tasks; tapping one puts it into the composer. */
@Composable
internal fun ChatEmptyState(input: MutableState<String>, ui: State<ChatUi>) {
    val c = MikaTheme.colors
    val examples = listOf(
        R.string.chat_example_alarms, R.string.chat_example_group_summary,
        R.string.chat_example_ai_apps, R.string.chat_example_multi_step,
    )
    Column(Modifier.fillMaxWidth().padding(top = 48.dp).testTag("chat-empty"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.chat_empty_prompt), style = MikaType.bodyStrong, color = c.ink)
        if (ui.value.composer == ComposerMode.Idle) examples.forEach { id ->
            val text = stringResource(id)
            Text(
                text, style = MikaType.hint, color = c.ink2,
                modifier = Modifier.fillMaxWidth().background(c.surface, Bubble).clickable { input.value = text }.padding(12.dp),
            )
        }
    }
}

/** Why the last task could not start, each problem with its fix where the app has one. */
@Composable
internal fun BlockedNotice(problems: List<Problem>, vm: ChatViewModel, onOpenSettings: () -> Unit) {
    val c = MikaTheme.colors
    Column(
        Modifier.fillMaxWidth().background(c.warnSoft, Bubble).padding(12.dp).testTag("chat-blocked"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        problems.forEach { problem ->
            val banner = StatusCopy.banner(problem)
            Text(banner.title, style = MikaType.bodyStrong, color = c.ink)
            Text(banner.detail, style = MikaType.hint, color = c.ink2)
        }
        TextButton(onClick = { vm.dismissBlocked(); onOpenSettings() }) {
            Text(problems.firstOrNull()?.let { StatusCopy.banner(it).link } ?: stringResource(R.string.status_set_up))
        }
    }
}

/** The inline nudge to set up phone control. */
@Composable
internal fun PhoneSetupPrompt(onSetUp: () -> Unit) {
    val c = MikaTheme.colors
    Row(
        Modifier.fillMaxWidth().background(c.surface, Bubble).padding(12.dp).testTag("chat-phone-setup"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            StatusCopy.banner(Problem.PhoneHelper(com.pelberio.mika.core.shell.BuiltinShellStatus.NotPaired)).detail,
            style = MikaType.hint, color = c.ink2, modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onSetUp) { Text(stringResource(R.string.status_set_up)) }
    }
}

/**
 * The picked files waiting to be sent, each ticked in or out of the send and removable, and the notice of files that
 * were not added. A file ticked out stays listed until it is removed or the others are sent.
 */
@Composable
internal fun AttachmentTray(ui: ChatUi, vm: ChatViewModel) {
    val c = MikaTheme.colors
    val tray = remember(ui.conversationId) { mutableStateListOf<PendingAttachment>() }
    LaunchedEffect(ui.attachments, ui.importing) {
        if (ui.importing) tray.clear() else tray.addAll(ui.attachments.filterNot(tray::contains))
    }
    (if (ui.importing) ui.attachments else tray).forEach { item ->
        Row(Modifier.fillMaxWidth().testTag("attachment"), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = item in ui.attachments, onCheckedChange = { vm.toggleAttachment(item) }, enabled = !ui.importing)
            Text(item.name, style = MikaType.hint, color = c.ink, modifier = Modifier.weight(1f))
            BarIconButton(
                icon = MikaIcons.close, label = stringResource(R.string.chat_attach_remove, item.name),
                onClick = { vm.removeAttachment(item.uri); tray.remove(item) }, enabled = !ui.importing,
            )
        }
    }
    if (ui.rejectedAttachments.isNotEmpty() || ui.overLimit > 0) Row(
        Modifier.fillMaxWidth().background(c.warnSoft, Bubble).padding(start = 12.dp).testTag("attach-rejected"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            listOfNotNull(
                ui.rejectedAttachments.takeIf { it.isNotEmpty() }?.let { stringResource(R.string.chat_attach_rejected, it.joinToString()) },
                ui.overLimit.takeIf { it > 0 }?.let { stringResource(R.string.chat_attach_over_limit, it, AttachTray.MAX) },
            ).joinToString("\n"),
            style = MikaType.hint, color = c.ink, modifier = Modifier.weight(1f),
        )
        TextButton(onClick = vm::dismissRejected) { Text(stringResource(R.string.ok)) }
    }
}

/**
 * One exchange in the list: the task as the user wrote it, its steps, and where it stands, with
 * the actions its state waits for. Only the exchange that [operating] marks shows the live line.
 */
internal fun LazyListScope.exchange(
    index: Int,
    ex: Exchange,
    conversationId: String?,
    takeoverStage: Takeover.Stage,
    vm: ChatViewModel,
    reduceMotion: Boolean,
    operating: Boolean,
    openRun: (String) -> Unit,
    loadSource: suspend (String) -> EvidenceSource?,
    openSource: (String?, String) -> Unit,
    kept: KeptPage?,
    tokens: ConversationTokens?,
) {
    item(key = "ex-$conversationId-$index") {
        val c = MikaTheme.colors
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).testTag("exchange"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The goal ("u<turn>"), a steer ("s<id>") and the answer ("r<turn>") open the long-press menu; a quoted line
            // shows above the goal's words, the names of the files sent with it below them.
            val sent = QuoteMessage.parse(ex.goal)
            val typed = AttachmentMessage.parse(sent.words)
            val goal = @Composable {
                Column(Modifier.background(c.accentSoft, Bubble).padding(10.dp).testTag("exchange-goal")) {
                    sent.quote?.let { SentQuote(it, 280.dp) }
                    Text(typed.words, style = MikaType.body, color = c.ink)
                    typed.files.forEach { Text(it.substringAfterLast('/'), style = MikaType.caption, color = c.ink2) }
                }
            }
            MessageArea("u$index", QuoteMessage.From.You, typed.words, "exchange-goal-text", Modifier.align(Alignment.End), goal, goal)
            ex.steers.forEach { s ->
                val steer = @Composable { Text(s.text, style = MikaType.hint, color = c.ink2, modifier = Modifier.padding(end = 6.dp).testTag("exchange-steer")) }
                MessageArea("s${s.id}", QuoteMessage.From.You, s.text, "exchange-steer-text", Modifier.align(Alignment.End), steer, steer)
            }
            if (ex.rows.isNotEmpty()) {
                Text(
                    pluralStringResource(R.plurals.chat_steps_n, ex.rows.size, ex.rows.size),
                    style = MikaType.caption, color = c.ink3,
                )
                ex.rows.forEach { row ->
                    Text("${row.step}. ${row.title}", style = MikaType.hint, color = c.ink2, modifier = Modifier.testTag("exchange-step"))
                }
            }
            if (operating && ex.pendingText.isNotBlank()) Text(ex.pendingText, style = MikaType.hint, color = c.ink3)
            when (val s = ex.status) {
                ExchangeStatus.Working -> Text(stringResource(R.string.chat_working), style = MikaType.hint, color = c.ink3)
                ExchangeStatus.WaitingUnlock -> Text(stringResource(R.string.chat_wait_unlock), style = MikaType.hint, color = c.ink3)
                is ExchangeStatus.Queued -> Text(s.why ?: stringResource(R.string.chat_queued), style = MikaType.hint, color = c.ink3)
                is ExchangeStatus.Done -> {
                    val answer = @Composable { MarkdownText(s.answer, MikaType.body.copy(color = c.ink), Modifier.testTag("exchange-answer")) }
                    MessageArea("r$index", QuoteMessage.From.Mika, s.answer, "exchange-answer-text", lifted = answer, content = answer)
                    if (!s.verified) Text(stringResource(R.string.chat_unverified), style = MikaType.caption, color = c.warn)
                    Text(
                        stringResource(R.string.source_title), style = MikaType.caption, color = c.accent,
                        modifier = Modifier.clickable { openSource(ex.runId, s.answer) }.padding(vertical = 2.dp).testTag("exchange-source"),
                    )
                }
                is ExchangeStatus.Failed -> Text(s.reason, style = MikaType.body, color = c.bad, modifier = Modifier.testTag("exchange-failed"))
                is ExchangeStatus.Cancelled -> s.summary?.let { Text(it, style = MikaType.body, color = c.ink2) }
                is ExchangeStatus.Paused -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s.why ?: stringResource(R.string.chat_paused), style = MikaType.hint, color = c.ink2, modifier = Modifier.weight(1f))
                    if (s.resumable) TextButton(onClick = vm::resume) { Text(stringResource(R.string.chat_continue)) }
                }
                is ExchangeStatus.NeedsInput -> {
                    Text(s.prompt, style = MikaType.body, color = c.ink)
                    s.options.forEach { o -> TextButton(onClick = { vm.answer(o) }) { Text(o) } }
                }
                is ExchangeStatus.NeedsConfirmation -> {
                    Text(s.title, style = MikaType.bodyStrong, color = c.ink)
                    Text(s.detail, style = MikaType.hint, color = c.ink2)
                    Row {
                        TextButton(onClick = { vm.approve(s.key) }, modifier = Modifier.testTag("exchange-approve")) { Text(stringResource(R.string.ok_yes)) }
                        TextButton(onClick = { vm.decline(s.key) }, modifier = Modifier.testTag("exchange-decline")) { Text(stringResource(R.string.cancel)) }
                    }
                }
                is ExchangeStatus.NeedsTakeover -> {
                    Text(s.message ?: s.reason, style = MikaType.body, color = c.ink)
                    Row {
                        if (takeoverStage == Takeover.Stage.None) TextButton(onClick = vm::takeOver) { Text(stringResource(R.string.chat_waiting_for_you)) }
                        else TextButton(onClick = vm::handBack) { Text(stringResource(R.string.chat_continue)) }
                    }
                }
            }
            // The files the turn shared, each opened in the file viewer.
            val context = LocalContext.current
            ex.files.forEach { f ->
                Text(
                    f.name, style = MikaType.hint, color = c.accent,
                    modifier = Modifier.clickable {
                        context.startActivity(
                            Intent(context, FileViewerActivity::class.java).setData(Uri.parse(f.uri)).putExtra(FileViewerActivity.EXTRA_NAME, f.name),
                        )
                    }.padding(vertical = 2.dp).testTag("exchange-file"),
                )
            }
            ex.runId?.let { id ->
                if (!ex.live) Text(
                    stringResource(R.string.timeline_title), style = MikaType.caption, color = c.accent,
                    modifier = Modifier.clickable { openRun(id) }.padding(vertical = 2.dp).testTag("exchange-run"),
                )
            }
            tokens?.let {
                Text(
                    stringResource(if (it.partial) R.string.chat_conversation_tokens_partial else R.string.chat_conversation_tokens, it.tokens.toString()),
                    style = MikaType.caption, color = c.ink3,
                )
            }
        }
    }
}
