/*
 * Holds every input for one refresh call from construction time, so a coroutine can run that
 * refresh later. refresh receives the shared MutableState and MutableLongState holders, the
 * LazyListState and the request function.
 */
package com.pelberio.mika.bridge

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * run passes each constructor argument straight to refresh in declaration order and finishes when
 * refresh returns. The class keeps no state beyond these references, so running the same instance
 * again reuses the same captured generation and device.
 */
internal class RefreshRunner(private val onSent: () -> Unit, private val context: Context, private val role: String, private val generation: Long, private val device: String, private val fatal: MutableState<Boolean>, private val serverRows: MutableState<List<OverlayChatRow>>, private val localRows: MutableState<List<OverlayLocalRow>>, private val draft: MutableState<String>, private val pending: MutableState<JSONObject?>, private val status: MutableState<String>, private val refreshIssued: MutableLongState, private val request: suspend (String, String, JSONObject) -> JSONObject, private val refreshApplied: MutableLongState, private val list: LazyListState) { suspend fun run() { refresh(onSent, context, role, generation, device, fatal, serverRows, localRows, draft, pending, status, refreshIssued, request, refreshApplied, list) } }
