package com.pelberio.mika.bridge

import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Wait between automatic refresh passes.
 */
private const val OverlayRefreshMillis = 1_500L

/**
 * Input longer than this many characters, including pasted text, is cut to the first 12000 by
 * take().
 */
private const val OverlayMessageLimit = 12000

@Composable
fun PhonePersonaChat(
    connection: JSONObject,
    inputOpen: Boolean,
    onInput: () -> Unit,
    onSent: () -> Unit,
    modifier: Modifier = Modifier,
    header: @Composable (Drawable?) -> Unit = {},
    leading: @Composable () -> Unit = {},
    utilityNotice: String? = null,
    screenPreview: @Composable () -> Unit = {},
    taskPanel: (@Composable () -> Unit)? = null,
    floating: @Composable BoxScope.() -> Unit = {},
    request: suspend (
        purpose: String,
        method: String,
        payload: JSONObject?,
    ) -> JSONObject = PhonePersonaChatApi::request,
) {
    val context = LocalContext.current
    val colors = MikaTheme.colors
    val persona = connection.optString("persona_id")
    val sessionGeneration = connection.optLong("generation")
    // The vault is read again only when persona or generation changes, not on every recomposition.
    val deviceId = remember(persona, sessionGeneration) {
        PhoneBridgeVault(context).read().optString("device_id")
    }
    val scope = rememberCoroutineScope()
    // All per-session state is keyed on persona, generation and device id. Switching any of them
    // starts from an empty draft, no pending send, no rows and zeroed refresh counters.
    val draft = remember(persona, sessionGeneration, deviceId) { mutableStateOf("") }
    val pending = remember(persona, sessionGeneration, deviceId) { mutableStateOf<JSONObject?>(null) }
    val serverRows = remember(persona, sessionGeneration, deviceId) { mutableStateOf(emptyList<OverlayChatRow>()) }
    val localRows = remember(persona, sessionGeneration, deviceId) { mutableStateOf(emptyList<OverlayLocalRow>()) }
    // Recomputed on every composition from both lists. Local rows cover messages not yet reflected
    // by the server.
    val rows = PhoneOverlayTimeline.visible(serverRows.value, localRows.value)
    // Issued and applied counters both start at 0 per session. They are handed to both refresh and
    // send.
    val refreshIssued = remember(persona, sessionGeneration, deviceId) { mutableLongStateOf(0L) }
    val refreshApplied = remember(persona, sessionGeneration, deviceId) { mutableLongStateOf(0L) }
    val status = remember(persona, sessionGeneration, deviceId) { mutableStateOf("正在连接人设聊天…") }
    val sendNotice = remember(persona, sessionGeneration, deviceId) { mutableStateOf("") }
    val busy = remember(persona, sessionGeneration, deviceId) { mutableStateOf(false) }
    val fatal = remember(persona, sessionGeneration, deviceId) { mutableStateOf(false) }
    // The focus requester is not keyed, so one instance is shared across session changes.
    val focus = remember { FocusRequester() }
    val list = rememberLazyListState()
    val avatar = remember(persona, sessionGeneration, deviceId) { mutableStateOf<Drawable?>(null) }
    val userAvatar = remember(persona, sessionGeneration, deviceId) { mutableStateOf<Drawable?>(null) }

    // coroutineScope makes the effect wait for every child the loader starts. Changing a key
    // cancels them together.
    LaunchedEffect(persona, sessionGeneration, deviceId) {
        coroutineScope {
            loadPersonaAvatars(persona, context, sessionGeneration, deviceId, avatar, userAvatar)
        }
    }
    // Disposal drops the drawable references when the session keys change or the chat leaves
    // composition.
    DisposableEffect(persona, sessionGeneration, deviceId) {
        onDispose {
            avatar.value = null
            userAvatar.value = null
        }
    }
    // The delay comes after each refresh, so passes are 1.5 s apart plus however long a refresh
    // takes. While fatal is set, the loop keeps waking but skips the refresh.
    LaunchedEffect(persona, sessionGeneration, deviceId) {
        while (isActive) {
            if (!fatal.value) {
                PhonePersonaChatRefresh(
                    onSent,
                    context,
                    persona,
                    sessionGeneration,
                    deviceId,
                    fatal,
                    serverRows,
                    localRows,
                    draft,
                    pending,
                    status,
                    refreshIssued,
                    request,
                    refreshApplied,
                    list,
                )
            }
            delay(OverlayRefreshMillis)
        }
    }
    // If inputOpen flips back within 120 ms, this effect is cancelled and focus is never
    // requested.
    LaunchedEffect(inputOpen) {
        if (inputOpen) {
            delay(120L)
            focus.requestFocus()
        }
    }
    // The first emission only records a baseline. After that, a change in viewport height or item
    // count scrolls to the last item, but only if the list was resting at its end and not
    // mid-scroll. For example, 10 rows at the end becoming 11 scrolls to index 10. The count check
    // keeps an emptied list from asking for index -1.
    LaunchedEffect(list) {
        var before: Triple<Int, Int, Boolean>? = null
        snapshotFlow {
            val layout = list.layoutInfo
            Triple(layout.viewportSize.height, layout.totalItemsCount, !list.canScrollForward && !list.isScrollInProgress)
        }.collect { now ->
            val previous = before
            before = now
            // Keep the newest message in view when the list was resting at its end.
            if (previous != null && previous.third && previous != now && now.second > 0) {
                list.scrollToItem(now.second - 1)
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth().testTag("bound-persona-chat"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Once fatal, the header gets no avatar even if one was loaded.
        header(if (fatal.value) null else avatar.value)
        if (taskPanel != null) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = if (inputOpen) 106.dp else 168.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.fill)
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp)
            ) { taskPanel() }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                state = list,
                modifier = Modifier.fillMaxSize().testTag("persona-overlay-history"),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // Keys must be unique across the merged server and local rows, because LazyColumn
                // throws on duplicate keys.
                items(rows, key = { it.key }) { row ->
                    val mine = row.role == "user"
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        PersonaMessageAvatar(
                            if (mine) userAvatar.value else avatar.value,
                            if (mine) "我" else connection.optString("persona_id").take(1),
                            colors.accentSoft,
                            colors.accent,
                            if (mine) "persona-overlay-user-avatar" else "persona-overlay-persona-avatar",
                        )
                        Text(
                            row.text,
                            Modifier.weight(1f),
                            color = colors.ink,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            floating()
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            Column(Modifier.weight(1f)) {
                // A non-blank send notice replaces the status text and is drawn in the warning
                // colour.
                val statusText = sendNotice.value.ifBlank { status.value }
                Text(
                    text = statusText,
                    modifier = Modifier
                        .testTag("persona-overlay-status")
                        .clickable(enabled = !busy.value) {
                            scope.launch {
                                PhonePersonaChatRefresh(
                                    onSent,
                                    context,
                                    persona,
                                    sessionGeneration,
                                    deviceId,
                                    fatal,
                                    serverRows,
                                    localRows,
                                    draft,
                                    pending,
                                    status,
                                    refreshIssued,
                                    request,
                                    refreshApplied,
                                    list,
                                )
                            }
                        },
                    color = if (sendNotice.value.isBlank()) {
                        colors.ink3
                    } else {
                        colors.warn
                    },
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The utility notice is hidden while a send notice is showing.
                if (utilityNotice != null && sendNotice.value.isBlank()) {
                    Text(
                        utilityNotice,
                        color = colors.ink3,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        screenPreview()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it.take(OverlayMessageLimit) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                        .testTag("persona-overlay-input"),
                    enabled = !busy.value && !fatal.value,
                    readOnly = !inputOpen || pending.value != null,
                    placeholder = { Text("输入消息") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = {
                        PhonePersonaChatSend(
                            onSent,
                            scope,
                            busy,
                            fatal,
                            pending,
                            draft,
                            context,
                            persona,
                            sessionGeneration,
                            deviceId,
                            status,
                            localRows,
                            serverRows,
                            list,
                            sendNotice,
                            request,
                            refreshIssued,
                            refreshApplied,
                        )
                    }),
                    maxLines = 3,
                    shape = RoundedCornerShape(19.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = colors.ink,
                        unfocusedTextColor = colors.ink,
                        cursorColor = colors.accent,
                        focusedBorderColor = colors.accent,
                        unfocusedBorderColor = colors.ink.copy(alpha = 0.18f),
                        focusedPlaceholderColor = colors.ink3,
                        unfocusedPlaceholderColor = colors.ink3,
                    ),
                )
                // While input is closed, this layer takes taps over the field and calls onInput
                // instead of editing.
                if (!inputOpen) {
                    Box(
                        Modifier
                            .matchParentSize()
                            .testTag("persona-overlay-input-activate")
                            .clickable(enabled = !busy.value && !fatal.value, onClick = onInput)
                    )
                }
            }
            // A pending send enables the button even with a blank draft. The button then shows the
            // refresh icon, meaning it checks send status instead of sending again.
            val canSend =
                (pending.value != null || draft.value.isNotBlank()) && !busy.value && !fatal.value
            IconButton(
                onClick = {
                    PhonePersonaChatSend(
                        onSent,
                        scope,
                        busy,
                        fatal,
                        pending,
                        draft,
                        context,
                        persona,
                        sessionGeneration,
                        deviceId,
                        status,
                        localRows,
                        serverRows,
                        list,
                        sendNotice,
                        request,
                        refreshIssued,
                        refreshApplied,
                    )
                },
                modifier = Modifier.testTag("persona-overlay-send"),
                enabled = canSend,
            ) {
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.accentSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (pending.value != null) MikaIcons.refresh else MikaIcons.up,
                        if (pending.value != null) {
                            "核对发送状态，不重复发送"
                        } else {
                            "发送给当前人设"
                        },
                        Modifier.size(19.dp),
                        tint = if (canSend) colors.accent else colors.ink3,
                    )
                }
            }
        }
        // Shown only while a send is pending and nothing is in flight. It only calls onSent.
        if (pending.value != null && !busy.value) {
            TextButton(
                onClick = { onSent() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("确认")
            }
        }
    }
}
