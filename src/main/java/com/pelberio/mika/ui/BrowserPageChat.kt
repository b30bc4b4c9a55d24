package com.pelberio.mika.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.browser.PageAskMode
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.chat.PageOrigin
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.CoroutineScope

/** The hint toasted when the start page has no favorites to show yet. */
internal val BROWSER_ADD_HINT: String get() = tr(R.string.browser_add_hint)

/**
 * Asking Mika about the page the browser shows: each page gets a conversation of its own (its
 * page origin set), and a question goes to Mika's chat with the page attached (address, title and
 * any selected text) in the block [AttachedPage] reads back. [mode] says how the ask UI shows.
 */
class PageChat(
    private val context: Context,
    @Suppress("unused") private val browser: UserBrowser,
    @Suppress("unused") private val scope: CoroutineScope,
) {
    var mode by mutableStateOf(PageAskMode.Hidden)
        private set

    /** Text selected on the page that the next question is about. */
    var selection by mutableStateOf<String?>(null)
        private set

    /** The page's conversation, once a question about it was asked. */
    var conversationId by mutableStateOf<String?>(null)
        private set

    /** Set when the last question could not start a task. */
    var blocked by mutableStateOf(false)
        private set

    private var url: String? = null

    /** Mika's chat, which carries the page's conversation. */
    val chat: ChatViewModel? get() = (context.applicationContext as? MikaApp)?.chat

    /** A new page (or none) starts over: no selection, no conversation, the bar when there is a page. */
    fun onPage(url: String?) {
        if (url == this.url) return
        this.url = url
        selection = null
        conversationId = null
        blocked = false
        mode = if (url == null) PageAskMode.Hidden else PageAskMode.Bar
    }

    fun open() {
        if (url != null) mode = PageAskMode.Open
    }

    /** Folds the open panel back to the bar. */
    fun close() {
        if (mode == PageAskMode.Open) mode = PageAskMode.Bar
    }

    /** Opens the panel to ask about [text] selected on the page. */
    fun askAbout(text: String) {
        selection = text.trim().ifBlank { null }
        open()
    }

    /** Sends [question] about the page titled [title]; false when Mika could not take it. */
    fun ask(question: String, title: String?): Boolean {
        val app = context.applicationContext as? MikaApp ?: return false
        val page = url ?: return false
        val words = question.trim()
        if (words.isEmpty()) return false
        val chat = app.chat
        val id = conversationId ?: chat.store.newConversation().also { id ->
            conversationId = id
            chat.store.setPageOrigin(id, PageOrigin(page, WebUrlPolicy.host(page).orEmpty(), title.orEmpty()))
        }
        if (chat.ui.value.conversationId != id) {
            if (!chat.canSwitch()) return false.also { blocked = true }
            chat.openConversation(id)
        }
        val text = buildString {
            append("[[page:").append(page).append("]]\n")
            title?.takeIf { it.isNotBlank() }?.let { append("title: ").append(it.replace('\n', ' ')).append('\n') }
            selection?.let { append("selection: ").append(it).append('\n') }
            append("[[/page]]\n")
            append(words)
        }
        val status = SystemStatusMonitor(app, app.phone.shellControl).status.value
        val check = Prerequisites.check(status, app.providers.roles.value.main != null)
        val sent = chat.send(text, check)
        blocked = !sent
        if (sent) {
            conversationId = id
            selection = null
        }
        return sent
    }
}

/**
 * The view the browser's web page is placed in. A touch on the page tells [onSlack] (the ask panel
 * gives way); lifting the finger after a long press hands the selection over via [onReadSelection].
 */
@SuppressLint("ViewConstructor")
class PageFrame(
    context: Context,
    private val onSlack: () -> Unit,
    private val onReadSelection: (done: () -> Unit) -> Unit,
) : FrameLayout(context) {
    private var downAt = 0L
    private var reading = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downAt = ev.eventTime
                onSlack()
            }
            MotionEvent.ACTION_UP -> if (!reading && ev.eventTime - downAt >= ViewConfiguration.getLongPressTimeout()) {
                reading = true
                onReadSelection { reading = false }
            }
        }
        return false
    }
}

/** The ask bar under a page: a tap opens the panel. */
@Composable
fun PageAskBar(chat: PageChat, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(c.surface, RoundedCornerShape(20.dp))
            .clickable { chat.open() }
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("browser-ask-bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(MikaIcons.sparkle, contentDescription = null, tint = c.accent)
        Text(stringResource(R.string.browser_ask_hint), style = MikaType.hint, color = c.ink3)
    }
}

/**
 * The open ask panel over the page [site] titled [title]: the selection the question is about,
 * Mika's latest answer in the page's conversation, and the question field.
 */
@Composable
fun BoxScope.PageAskOverlay(chat: PageChat, site: String, title: String?) {
    if (chat.mode != PageAskMode.Open) return
    val c = MikaTheme.colors
    val vm = chat.chat
    val ui = vm?.ui?.collectAsState()?.value
    var question by rememberSaveable { mutableStateOf("") }
    val last = ui?.takeIf { it.conversationId == chat.conversationId && chat.conversationId != null }?.exchanges?.lastOrNull()
    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(12.dp)
            .background(c.surface, RoundedCornerShape(18.dp))
            .padding(14.dp)
            .testTag("browser-ask-panel"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.browser_ask_title, site),
                style = MikaType.bodyStrong, color = c.ink, maxLines = 1, modifier = Modifier.weight(1f),
            )
            Icon(
                MikaIcons.close, contentDescription = stringResource(R.string.collapse), tint = c.ink3,
                modifier = Modifier.clickable { chat.close() }.padding(4.dp),
            )
        }
        chat.selection?.let {
            Text(stringResource(R.string.browser_ask_selection, it.take(160)), style = MikaType.caption, color = c.ink2, maxLines = 3)
        }
        if (last != null) {
            Box(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                when (val s = last.status) {
                    is ExchangeStatus.Done -> MarkdownText(s.answer, MikaType.body.copy(color = c.ink), Modifier.testTag("browser-ask-answer"))
                    is ExchangeStatus.Failed -> Text(s.reason, style = MikaType.body, color = c.bad)
                    else -> Text(stringResource(R.string.browser_ask_waiting), style = MikaType.hint, color = c.ink3)
                }
            }
        }
        if (chat.blocked) Text(stringResource(R.string.browser_ask_blocked), style = MikaType.caption, color = c.warn)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = question, onValueChange = { question = it },
                placeholder = { Text(stringResource(R.string.browser_ask_hint)) },
                modifier = Modifier.weight(1f).testTag("browser-ask-input"), maxLines = 4,
            )
            TextButton(
                onClick = { if (chat.ask(question, title)) question = "" },
                enabled = question.isNotBlank(),
                modifier = Modifier.testTag("browser-ask-send"),
            ) { Text(stringResource(R.string.browser_ask_send)) }
        }
    }
}

/** The confirm button's label of a page's dialog: "leave" for a page being left. */
@Composable
internal fun DialogConfirmLabel(leaving: Boolean) {
    Text(stringResource(if (leaving) R.string.browser_leave else R.string.ok))
}

@Composable
internal fun DialogCancelLabel() {
    Text(stringResource(R.string.cancel))
}
