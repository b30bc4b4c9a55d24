package com.pelberio.mika.bridge

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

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
    request: suspend (String, String, JSONObject) -> JSONObject?,
    refreshIssued: MutableLongState,
    refreshApplied: MutableLongState
) {
    fun ensureLocalRow(outgoing: JSONObject) {
        val id = outgoing.optString("request_id")
        // On a retry the row already exists, so no duplicate is added.
        if (localRows.value.none { it.id == id }) {
            // Snapshot of the server row keys present at send time.
            val serverKeys = serverRows.value.map(OverlayChatRow::key).toSet()
            updateTimeline(list, serverRows, localRows, serverRows.value, localRows.value + OverlayLocalRow(id, outgoing.optString("text"), serverKeys))
        }
    }
    // Reads as busy, fatal, or (no pending request and a blank draft).
    if (busy.value || fatal.value || pending.value == null && draft.value.isBlank()) return
    if (!current(context, role, generation, device)) { fatal.value = true; draft.value = ""; pending.value = null; status.value = "连接已变化，未发送消息"; onSent(); return }
    // Reuse the pending request so a retry keeps its request_id.
    val outgoing = pending.value ?: body(device, generation).put("text", draft.value.trim()).put("request_id", UUID.randomUUID().toString()).also { pending.value = it }
    ensureLocalRow(outgoing)
    sendNotice.value = "正在发送…"; busy.value = true
    scope.launch {
        try {
            val result = withTimeoutOrNull(25_000) { request(role, "send", outgoing) }
            // The connection may change while awaiting the reply. If it did, all rows are dropped.
            if (!current(context, role, generation, device)) { fatal.value = true; draft.value = ""; pending.value = null; serverRows.value = emptyList(); localRows.value = emptyList(); return@launch }
            // A timeout or null reply is treated as 503: not delivered, not fatal, and the pending
            // request is kept.
            val code = result?.optInt("status") ?: 503
            val data = result?.optJSONObject("data")
            val requestId = outgoing.optString("request_id")
            // A 2xx reply flagged delivery_uncertain counts as undelivered, so pending and its
            // request_id survive for a retry.
            val delivered = code in 200..299 && data?.optBoolean("delivery_uncertain") != true
            if (delivered) {
                draft.value = ""; pending.value = null; sendNotice.value = ""
                localRows.value = localRows.value.map { if (it.id == requestId) it.copy(delivered = true) else it }
                onSent()
                refresh(onSent, context, role, generation, device, fatal, serverRows, localRows, draft, pending, status, refreshIssued, request, refreshApplied, list)
            } else {
                val error = data?.optString("error")?.ifBlank { null } ?: "发送状态待确认。再次核对不会重复发送；也可返回人设聊天查看。"
                // Only these codes end the session. Other 4xx codes keep the draft.
                sendNotice.value = error; fatal.value = code in setOf(401, 403, 404, 409)
                // A client error means the message was rejected, so its local row is dropped.
                if (code in 400..499) { pending.value = null; localRows.value = localRows.value.filterNot { it.id == requestId } }
                if (fatal.value) { draft.value = ""; serverRows.value = emptyList(); localRows.value = emptyList(); onSent() }
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) { sendNotice.value = "连接中断，消息状态待确认。核对不会重复发送，请勿新建相同消息。" } finally { busy.value = false }
    }
}
