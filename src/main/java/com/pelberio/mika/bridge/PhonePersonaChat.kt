/*
 * Renders a Compose chat panel bound to one persona, session generation and device; it keeps the
 * panel in sync with a server by polling and sends typed messages through a suspend request
 * function. All screen state lives in MutableState holders remembered per persona, generation and
 * device. refresh and send receive those holders and write into them, so the polling loop and user
 * actions change the same state. refresh numbers each call and applies a response only if no newer
 * one was applied first. send shows a local row tagged with a request_id and keeps the outgoing
 * JSON as pending until delivery is confirmed. A session mismatch found by current() clears the
 * rows and sets fatal, which pauses polling and disables input.
 */
package com.pelberio.mika.bridge

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

// State read and write helpers for the chat screen, the timeline update that keeps the list scrolled to the newest
// row, a pass-through to the chat API, and a helper that builds the request body for a device and generation.

private fun readDraft(draft: MutableState<String>): String = draft.value

private fun writeDraft(draft: MutableState<String>, s: String) { draft.value = s }

private fun readPending(pending: MutableState<JSONObject?>): JSONObject? = pending.value

private fun writePending(pending: MutableState<JSONObject?>, o: JSONObject?) { pending.value = o }

private fun writeServerRows(serverRows: MutableState<List<OverlayChatRow>>, v: List<OverlayChatRow>) { serverRows.value = v }

private fun readServerRows(serverRows: MutableState<List<OverlayChatRow>>): List<OverlayChatRow> = serverRows.value

private fun readLocalRows(localRows: MutableState<List<OverlayLocalRow>>): List<OverlayLocalRow> = localRows.value

private fun writeLocalRows(localRows: MutableState<List<OverlayLocalRow>>, v: List<OverlayLocalRow>) { localRows.value = v }

private fun readRefreshIssued(refreshIssued: MutableLongState): Long = refreshIssued.longValue

private fun writeRefreshIssued(refreshIssued: MutableLongState, v: Long) { refreshIssued.longValue = v }

private fun readRefreshApplied(refreshApplied: MutableLongState): Long = refreshApplied.longValue

private fun writeRefreshApplied(refreshApplied: MutableLongState, v: Long) { refreshApplied.longValue = v }

private fun readStatus(status: MutableState<String>): String = status.value

private fun writeStatus(status: MutableState<String>, s: String) { status.value = s }

internal fun readSendNotice(sendNotice: MutableState<String>): String = sendNotice.value

private fun writeSendNotice(sendNotice: MutableState<String>, s: String) { sendNotice.value = s }

private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun writeBusy(busy: MutableState<Boolean>, b: Boolean) { busy.value = b }

private fun readFatal(fatal: MutableState<Boolean>): Boolean = fatal.value

private fun writeFatal(fatal: MutableState<Boolean>, b: Boolean) { fatal.value = b }

private fun updateTimeline(list: LazyListState, serverRows: MutableState<List<OverlayChatRow>>, localRows: MutableState<List<OverlayLocalRow>>, server: List<OverlayChatRow>, local: List<OverlayLocalRow>) {
    // Both lists go through PhoneOverlayTimeline.visible, so the comparison uses what is actually
    // shown, not the raw server and local lists.
    val before = PhoneOverlayTimeline.visible(readServerRows(serverRows), readLocalRows(localRows))
    val after = PhoneOverlayTimeline.visible(server, local)
    // Follow new rows only when the list was empty or already resting at the bottom.
    if (after.isNotEmpty() && before.lastOrNull() != after.last() && (before.isEmpty() || !list.canScrollForward && !list.isScrollInProgress)) {
        // For example, if the old view ended at row A and the new one ends at row B, the list
        // jumps to the new last index. This happens only if the user was not scrolled up and no
        // fling was running. If the user had scrolled up, canScrollForward is true and the
        // position is kept.
        list.requestScrollToItem(after.lastIndex)
    }
    // The new lists are stored only after the comparison, because "before" must be read from the
    // old state.
    writeServerRows(serverRows, server)
    writeLocalRows(localRows, local)
}

/**
 * role and device must be non-null; the !! assertions throw a NullPointerException otherwise.
 */
internal fun current(context: Context, role: String?, generation: Long, device: String?): Boolean = PhonePersonaChatApi.current(context, role!!, generation, device!!)

/**
 * Builds a fresh object on each call, so send can add text and request_id without touching any
 * earlier payload.
 */
private fun body(device: String, generation: Long): JSONObject = JSONObject().put("device_id", device).put("generation", generation)

// Loads the persona chat from the server and updates the UI state.
internal suspend fun refresh(
    onSent: () -> Unit,
    context: Context,
    role: String,
    generation: Long,
    device: String,
    fatal: MutableState<Boolean>,
    serverRows: MutableState<List<OverlayChatRow>>,
    localRows: MutableState<List<OverlayLocalRow>>,
    draft: MutableState<String>,
    pending: MutableState<JSONObject?>,
    status: MutableState<String>,
    issued: MutableLongState,
    request: suspend (String, String, JSONObject) -> JSONObject,
    applied: MutableLongState,
    timelineState: LazyListState,
) {
    // The role, generation or device changed: every row is dropped and the page says so.
    fun disconnected() {
        fatal.value = true
        serverRows.value = emptyList()
        localRows.value = emptyList()
        draft.value = ""
        pending.value = null
        status.value = "手机未连接此人设，请返回手机控制检查"
    }
    // Checked before the request, so no GET is issued for a session that no longer matches.
    if (!current(context, role, generation, device)) return disconnected()
    // Each call takes the next sequence number. Suppose a poll takes 3 and a manual tap takes 4,
    // and 4 returns first: applied becomes 4, and the late response 3 is discarded below.
    issued.longValue = issued.longValue + 1L
    val sequence = issued.longValue
    val response = try {
        // A timeout after 25 seconds gives null, and so does any ordinary exception below; a null
        // response is treated as status 503.
        withTimeoutOrNull(25_000L) { request(role, "GET", body(device, generation)) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the surrounding coroutine still stops when its effect is
        // cancelled.
        throw e
    } catch (e: Exception) {
        null
    }
    // Checked again after the await, since the session can change while the request is in flight.
    if (!current(context, role, generation, device)) return disconnected()
    // Ignore responses older than the latest one already applied.
    if (sequence < applied.longValue) return
    applied.longValue = sequence
    val code = response?.optInt("status") ?: 503
    if (code in 200..299) {
        // Messages come from data.messages; if that path is missing, the list builds empty and the
        // panel shows the "connected" status.
        val raw = response?.optJSONObject("data")?.optJSONArray("messages")
        val seen = mutableMapOf<String, Int>()
        // Filtering happens first, then takeLast(30) keeps only the newest 30 usable messages.
        val rows = buildList {
            if (raw != null) {
                for (index in 0 until raw.length()) {
                    val item = raw.optJSONObject(index) ?: continue
                    val kind = item.optString("role")
                    // Only user and assistant entries become rows; any other role is skipped.
                    if (kind !in setOf("user", "assistant")) continue
                    // "text" is used unless it is absent or JSON null; otherwise "content" is
                    // used. A plain string is taken as-is. An array keeps only its parts of type
                    // text, joined by newlines, so content [text "a", image, text "b"] gives
                    // "a\nb". Any other value gives an empty string and is skipped below.
                    val text = (item.opt("text").takeIf { it != null && it != JSONObject.NULL }
                        ?: item.opt("content")).let { value ->
                        when (value) {
                            is String -> value
                            is JSONArray -> (0 until value.length()).mapNotNull { part ->
                                value.optJSONObject(part)
                                    ?.takeIf { it.optString("type") == "text" }?.optString("text")
                            }.joinToString("\n")
                            else -> ""
                        }
                    }
                    if (text.isBlank()) continue
                    val base = "$kind:$text"
                    // Duplicate kind and text pairs are counted. Two "user:hi" messages without
                    // ids get the keys "user:hi:0" and "user:hi:1", so LazyColumn keys stay
                    // unique.
                    val count = seen.getOrDefault(base, 0)
                    seen[base] = count + 1
                    // The id falls back from "id" to "message_id". The literal text "null" is
                    // treated as no id.
                    val id = item.optString("id").ifBlank { item.optString("message_id") }
                        .takeIf { it != "null" }.orEmpty()
                    // Rows with a server id are keyed "server:<id>"; the rest use the counted
                    // fallback key.
                    add(OverlayChatRow(if (id.isNotBlank()) "server:$id" else "$base:$count", kind, text))
                }
            }
        }.takeLast(30)
        updateTimeline(timelineState, serverRows, localRows, rows,
            PhoneOverlayTimeline.outstanding(rows, localRows.value))
        status.value = if (rows.isEmpty()) "已连接 · 可发消息" else "聊天已同步"
    } else {
        // Only 401, 403, 404 and 409 are fatal. Other failures, such as 500 or a timeout's 503,
        // keep the rows, and polling goes on.
        fatal.value = code in setOf(401, 403, 404, 409)
        if (fatal.value) {
            serverRows.value = emptyList()
            localRows.value = emptyList()
            draft.value = ""
            pending.value = null
            // After a fatal status clears all state, onSent is called so the caller can react.
            onSent()
        }
        // The server's data.error text is shown when it is non-blank; otherwise a fixed connection
        // message is shown.
        status.value = response?.optJSONObject("data")?.optString("error")
            ?.takeIf { !it.isBlank() }
            ?: "连接暂不可用，请返回星灵AI登录或检查网络"
    }
}

/**
 * Shared by the send button and the keyboard's send action. It checks the guards, builds or reuses
 * the outgoing payload, shows a local row, and then launches the request without suspending the
 * caller.
 */
private fun send(
    onSent: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    fatal: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    draft: MutableState<String>,
    context: Context,
    role: String,
    generation: Long,
    device: String,
    status: MutableState<String>,
    localRows: MutableState<List<OverlayLocalRow>>,
    serverRows: MutableState<List<OverlayChatRow>>,
    list: LazyListState,
    sendNotice: MutableState<String>,
    request: suspend (String, String, JSONObject) -> JSONObject,
    refreshIssued: MutableLongState,
    refreshApplied: MutableLongState
) {
    // Adds the optimistic row at most once per request_id, so a retry of the same pending payload
    // does not duplicate it. The row records the server keys present at that moment.
    fun ensureLocalRow(outgoing: JSONObject) {
        val id = outgoing.optString("request_id")
        if (localRows.value.none { it.id == id }) {
            val serverKeys = serverRows.value.map(OverlayChatRow::key).toSet()
            updateTimeline(list, serverRows, localRows, serverRows.value, localRows.value + OverlayLocalRow(id, outgoing.optString("text"), serverKeys))
        }
    }
    // Returns when a send is already running, the panel is fatal, or there is neither a pending
    // payload nor non-blank draft text.
    if (busy.value || fatal.value || pending.value == null && draft.value.isBlank()) return
    // The session changed before anything was sent: the draft and pending payload are dropped and
    // the panel goes fatal.
    if (!current(context, role, generation, device)) { fatal.value = true; draft.value = ""; pending.value = null; status.value = "连接已变化，未发送消息"; onSent(); return }
    // Reuse the pending request so a retry keeps its request_id.
    val outgoing = pending.value ?: body(device, generation).put("text", draft.value.trim()).put("request_id", UUID.randomUUID().toString()).also { pending.value = it }
    ensureLocalRow(outgoing)
    // busy blocks re-entry and disables input until the finally block clears it.
    sendNotice.value = "正在发送…"; busy.value = true
    scope.launch {
        try {
            val result = withTimeoutOrNull(25_000) { request(role, "send", outgoing) }
            // The session changed during the request, so the result is ignored and all state is
            // cleared. The finally block still resets busy.
            if (!current(context, role, generation, device)) { fatal.value = true; draft.value = ""; pending.value = null; serverRows.value = emptyList(); localRows.value = emptyList(); sendNotice.value = ""; status.value = "手机未连接此人设，请返回手机控制检查"; return@launch }
            val code = result?.optInt("status") ?: 503
            val data = result?.optJSONObject("data")
            val requestId = outgoing.optString("request_id")
            // Delivery needs a 2xx status and no delivery_uncertain flag. A 200 with
            // delivery_uncertain true keeps pending, so the button turns into a check that resends
            // the same request_id.
            val delivered = code in 200..299 && data?.optBoolean("delivery_uncertain") != true
            if (delivered) {
                draft.value = ""; pending.value = null; sendNotice.value = ""
                // The local row is marked delivered, and refresh runs at once instead of waiting
                // for the next poll tick.
                localRows.value = localRows.value.map { if (it.id == requestId) it.copy(delivered = true) else it }
                onSent()
                refresh(onSent, context, role, generation, device, fatal, serverRows, localRows, draft, pending, status, refreshIssued, request, refreshApplied, list)
            } else {
                // The server's error text is used if present; otherwise a fixed notice says a
                // recheck will not send twice.
                val error = data?.optString("error")?.ifBlank { null } ?: "发送状态待确认。再次核对不会重复发送；也可返回人设聊天查看。"
                sendNotice.value = error; fatal.value = code in setOf(401, 403, 404, 409)
                // A client error means the message was rejected, so its local row is dropped.
                if (code in 400..499) { pending.value = null; localRows.value = localRows.value.filterNot { it.id == requestId } }
                // For 5xx or a timeout, pending and the local row stay in place, so the next send
                // retries with the same request_id.
                if (fatal.value) { draft.value = ""; serverRows.value = emptyList(); localRows.value = emptyList(); onSent() }
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) { sendNotice.value = "连接中断，消息状态待确认。核对不会重复发送，请勿新建相同消息。" } finally { busy.value = false }
    }
}

fun phonePersonaChatAvatarValue(
    avatar: MutableState<Drawable?>,
): Drawable? =
    avatar.value

fun phonePersonaChatSetAvatarValue(
    avatar: MutableState<Drawable?>,
    drawable: Drawable?,
) {
    avatar.value = drawable
}

fun phonePersonaChatUserAvatarValue(
    userAvatar: MutableState<Drawable?>,
): Drawable? =
    userAvatar.value

fun phonePersonaChatSetUserAvatarValue(
    userAvatar: MutableState<Drawable?>,
    drawable: Drawable?,
) {
    userAvatar.value = drawable
}

/**
 * Does nothing if the session no longer matches. Otherwise it clears fatal and runs a refresh, so
 * polling resumes on the next tick unless that refresh sets fatal again.
 */
private fun phonePersonaChatSendConfirm(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    role: String,
    generation: Long,
    device: String,
    serverRows: MutableState<List<OverlayChatRow>>,
    localRows: MutableState<List<OverlayLocalRow>>,
    draft: MutableState<String>,
    fatal: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    status: MutableState<String>,
    refreshIssued: MutableLongState,
    request: suspend (String, String, JSONObject) -> JSONObject,
    refreshApplied: MutableLongState,
    list: LazyListState,
    onSent: () -> Unit,
) {
    // Ignore the confirmation if the chat session has changed since it was shown.
    if (!current(context, role, generation, device)) return
    writeFatal(fatal, false)
    scope.launch {
        refresh(
            onSent, context, role, generation, device, fatal,
            serverRows, localRows, draft, pending, status, refreshIssued,
            request, refreshApplied, list,
        )
    }
}

private fun phonePersonaChatDismissPending(
    localRows: MutableState<List<OverlayLocalRow>>,
    pending: MutableState<JSONObject?>,
    draft: MutableState<String>,
    sendNotice: MutableState<String>,
    onSent: () -> Unit,
) {
    // With no pending payload, requestId is null, no row id matches, and the local rows are kept
    // unchanged.
    val requestId = readPending(pending)?.optString("request_id")
    writeLocalRows(
        localRows,
        readLocalRows(localRows).filterNot { it.id == requestId },
    )
    writePending(pending, null)
    writeDraft(draft, "")
    writeSendNotice(sendNotice, "已结束核对，没有重发消息")
    onSent()
}

/**
 * Draws a 30 dp circular avatar: the photo through an ImageView when one is given, otherwise the
 * first character of the label.
 */
@Composable
private fun PersonaMessageAvatar(
    photo: Drawable?,
    label: String,
    background: Color,
    ink: Color,
    tag: String,
) {
    Surface(
        modifier = Modifier
            .size(30.dp)
            .testTag(tag),
        shape = CircleShape,
        color = background,
    ) {
        if (photo != null) {
            AndroidView(
                factory = { viewContext ->
                    ImageView(viewContext).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                },
                update = { imageView ->
                    // Use a separate drawable instance so the view doesn't share mutable state with the source.
                    val drawable = photo.constantState?.newDrawable()?.mutate() ?: photo
                    imageView.setImageDrawable(drawable)
                    imageView.contentDescription = "${label}的头像"
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .semantics {
                        contentDescription = "${label}的头像"
                    },
                contentAlignment = Alignment.Center,
            ) {
                // An empty label gives an empty badge; the content description still uses the
                // label.
                Text(
                    text = label.take(1),
                    color = ink,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Wait between polls. The delay starts after each refresh returns, so one cycle lasts the request
 * time plus 1.5 seconds.
 */
private const val OverlayRefreshMillis = 1_500L

/**
 * Maximum draft length, applied in the text field's onValueChange.
 */
private const val OverlayMessageLimit = 12000

/**
 * connection supplies persona_id and generation. The request defaults to
 * PhonePersonaChatApi::request and is called with a purpose, "GET" or "send", and a JSON payload.
 */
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
    // The device id is read from PhoneBridgeVault once per persona and generation, and is re-read
    // when either changes.
    val deviceId = remember(persona, sessionGeneration) {
        PhoneBridgeVault(context).read().optString("device_id")
    }
    val scope = rememberCoroutineScope()
    // Every session state is keyed on persona, generation and device, so changing any of them
    // starts from empty state.
    val draft = remember(persona, sessionGeneration, deviceId) { mutableStateOf("") }
    val pending = remember(persona, sessionGeneration, deviceId) { mutableStateOf<JSONObject?>(null) }
    val serverRows = remember(persona, sessionGeneration, deviceId) { mutableStateOf(emptyList<OverlayChatRow>()) }
    val localRows = remember(persona, sessionGeneration, deviceId) { mutableStateOf(emptyList<OverlayLocalRow>()) }
    // Recomputed on every recomposition from the current server and local rows.
    val rows = PhoneOverlayTimeline.visible(serverRows.value, localRows.value)
    val refreshIssued = remember(persona, sessionGeneration, deviceId) { mutableLongStateOf(0L) }
    val refreshApplied = remember(persona, sessionGeneration, deviceId) { mutableLongStateOf(0L) }
    val status = remember(persona, sessionGeneration, deviceId) { mutableStateOf("正在连接人设聊天…") }
    val sendNotice = remember(persona, sessionGeneration, deviceId) { mutableStateOf("") }
    val busy = remember(persona, sessionGeneration, deviceId) { mutableStateOf(false) }
    val fatal = remember(persona, sessionGeneration, deviceId) { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val list = rememberLazyListState()
    val avatar = remember(persona, sessionGeneration, deviceId) { mutableStateOf<Drawable?>(null) }
    val userAvatar = remember(persona, sessionGeneration, deviceId) { mutableStateOf<Drawable?>(null) }

    LaunchedEffect(persona, sessionGeneration, deviceId) {
        coroutineScope {
            // The avatar loads run in a child scope of this effect, so they are cancelled when the
            // keys change or the panel leaves composition.
            AvatarLoadLauncher(persona, context, sessionGeneration, deviceId, avatar, userAvatar).launchIn(this)
        }
    }
    DisposableEffect(persona, sessionGeneration, deviceId) {
        onDispose {
            // Avatars are cleared on key change or disposal, so a previous session's images are
            // not shown.
            avatar.value = null
            userAvatar.value = null
        }
    }
    // The loop keeps ticking while fatal and only skips refresh. Clearing fatal therefore resumes
    // polling without restarting the effect.
    LaunchedEffect(persona, sessionGeneration, deviceId) {
        while (isActive) {
            if (!fatal.value) {
                refresh(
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
    LaunchedEffect(inputOpen) {
        if (inputOpen) {
            // Waits 120 ms after inputOpen becomes true before asking the text field for focus.
            delay(120L)
            focus.requestFocus()
        }
    }
    // Watches viewport height, item count and whether the list is resting at its end. For example,
    // if the keyboard shrinks the viewport while the list was at its end, it scrolls back to the
    // last item.
    LaunchedEffect(list) {
        var before: Triple<Int, Int, Boolean>? = null
        snapshotFlow {
            val layout = list.layoutInfo
            Triple(layout.viewportSize.height, layout.totalItemsCount, !list.canScrollForward && !list.isScrollInProgress)
        }.collect { now ->
            val previous = before
            before = now
            // Keep the newest message in view when the list was resting at its end.
            if (previous != null && previous.third && (previous.first != now.first || previous.second != now.second) && now.second > 0) {
                list.scrollToItem(now.second - 1)
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth().testTag("bound-persona-chat"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header gets no avatar while the panel is fatal.
        header(if (fatal.value) null else avatar.value)
        if (taskPanel != null) {
            // The task panel scrolls inside a height cap of 106 dp when input is open and 168 dp
            // otherwise.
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
                // Items are keyed by row.key, so these keys must be unique across server and local
                // rows.
                items(rows, key = { it.key }) { row ->
                    val mine = row.who == "user"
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
                // A non-blank send notice takes priority over the status text and is drawn in the
                // warning color.
                val statusText = sendNotice.value.ifBlank { status.value }
                Text(
                    text = statusText,
                    modifier = Modifier
                        .testTag("persona-overlay-status")
                        .clickable(enabled = !busy.value) {
                            // Tapping the status starts a manual refresh, unless a send is
                            // running.
                            scope.launch {
                                refresh(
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
                // The utility notice appears only while there is no send notice.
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
                        send(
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
                // While input is closed, this overlay takes taps and calls onInput instead of
                // editing the field.
                if (!inputOpen) {
                    Box(
                        Modifier
                            .matchParentSize()
                            .testTag("persona-overlay-input-activate")
                            .clickable(enabled = !busy.value && !fatal.value, onClick = onInput)
                    )
                }
            }
            // Matches the guard at the top of send, so the button is enabled only when send would
            // act.
            val canSend =
                (pending.value != null || draft.value.isNotBlank()) && !busy.value && !fatal.value
            IconButton(
                onClick = {
                    send(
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
        // Shown while a payload is pending and no send is running; tapping it only calls onSent.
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
