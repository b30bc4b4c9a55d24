package com.pelberio.mika.bridge

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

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
    if (!current(context, role, generation, device)) {
        fatal.value = true
        serverRows.value = emptyList()
        localRows.value = emptyList()
        draft.value = ""
        pending.value = null
        status.value = "手机未连接此人设，请返回手机控制检查"
        return
    }
    issued.longValue = issued.longValue + 1L
    val sequence = issued.longValue
    val response = try {
        withTimeoutOrNull(25_000L) { request(role, "GET", body(device, generation)) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // Checked again after the request, because the role, generation or device may have changed
    // while it was waiting.
    if (!current(context, role, generation, device)) {
        fatal.value = true
        serverRows.value = emptyList()
        localRows.value = emptyList()
        draft.value = ""
        pending.value = null
        return
    }
    // Ignore responses older than the latest one already applied.
    if (sequence < applied.longValue) return
    // Updated even for error responses, so a slower earlier success cannot overwrite a later
    // failure.
    applied.longValue = sequence
    // A timeout, exception or missing response counts as 503, which is not fatal and keeps the
    // current rows.
    val code = response?.optInt("status") ?: 503
    if (code in 200..299) {
        val raw = response?.optJSONObject("data")?.optJSONArray("messages")
        val seen = mutableMapOf<String, Int>()
        // Only the last 30 valid rows are kept.
        val rows = buildList {
            if (raw != null) {
                for (index in 0 until raw.length()) {
                    val item = raw.optJSONObject(index) ?: continue
                    val kind = item.optString("role")
                    if (kind !in setOf("user", "assistant")) continue
                    // "text" wins unless missing or JSON null; array content keeps only its "text"
                    // parts, joined by newlines.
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
                    // Rows without an id get a key counted per kind and text, e.g. two "user:hi"
                    // rows become "user:hi:0" and "user:hi:1".
                    val base = "$kind:$text"
                    val count = seen.getOrDefault(base, 0)
                    seen[base] = count + 1
                    val id = item.optString("id").ifBlank { item.optString("message_id") }
                        .takeIf { it != "null" }.orEmpty()
                    add(OverlayChatRow(if (id.isNotBlank()) "server:$id" else "$base:$count", kind, text))
                }
            }
        }.takeLast(30)
        updateTimeline(timelineState, serverRows, localRows, rows,
            PhoneOverlayTimeline.outstanding(rows, localRows.value))
        status.value = if (rows.isEmpty()) "已连接 · 可发消息" else "聊天已同步"
    } else {
        // Only these codes clear all local state; other errors just update the status.
        fatal.value = code in setOf(401, 403, 404, 409)
        if (fatal.value) {
            serverRows.value = emptyList()
            localRows.value = emptyList()
            draft.value = ""
            pending.value = null
            onSent()
        }
        status.value = response?.optJSONObject("data")?.optString("error")
            ?.takeIf { !it.isBlank() }
            ?: "连接暂不可用，请返回星灵AI登录或检查网络"
    }
}
