package com.pelberio.mika.bridge

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// State read and write helpers for the chat screen, the timeline update that keeps the list scrolled to the newest
// row, a pass-through to the chat API, and a helper that builds the request body for a device and generation.

private fun readDraft(draft: MutableState<String>): String = draft.value

private fun writeDraft(draft: MutableState<String>, s: String) { draft.value = s }

private fun readPending(pending: MutableState<JSONObject>): JSONObject = pending.value

private fun writePending(pending: MutableState<JSONObject>, o: JSONObject) { pending.value = o }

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
    // Read the visible rows before the writes below; comparing against state that has already been
    // replaced would never see a new last row.
    val before = PhoneOverlayTimeline.visible(readServerRows(serverRows), readLocalRows(localRows))
    val after = PhoneOverlayTimeline.visible(server, local)
    // Follow new rows only when the list was empty or already resting at the bottom.
    if (after.isNotEmpty() && before.lastOrNull() != after.last() && (before.isEmpty() || !list.canScrollForward && !list.isScrollInProgress)) {
        // Jumps to the final visible row, for example index 4 when five rows show. When the last
        // row is unchanged, no scroll is requested, so reloading the same rows never moves a
        // reader who has scrolled up.
        list.requestScrollToItem(after.lastIndex)
    }
    // Both lists are stored even when no scroll is requested.
    writeServerRows(serverRows, server)
    writeLocalRows(localRows, local)
}

/**
 * A null role or device throws NullPointerException here instead of reaching the API.
 */
internal fun current(context: Context, role: String?, generation: Long, device: String?): Boolean = PhonePersonaChatApi.current(context, role!!, generation, device!!)

/**
 * Builds a request object such as {"device_id": device, "generation": 3}.
 */
private fun body(device: String, generation: Long): JSONObject = JSONObject().put("device_id", device).put("generation", generation)
