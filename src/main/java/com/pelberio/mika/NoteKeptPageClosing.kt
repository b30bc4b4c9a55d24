/*
 * Records why a kept page closed by copying the turn for this run with the close's wire value via
 * updateTurn; any throw is logged as a warning, not rethrown.
 */
package com.pelberio.mika

import android.util.Log

import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.cap.web.KeptPageClose

/**
 * 在 [KeptPage.conversationId] 会话里 [runId] 那一轮上记下这页关闭的原因。
 * 写不进不让关页本身失败——打日志，别吞。
 */
fun noteKeptPageClosing(app: MikaApp, page: KeptPage, runId: String, close: KeptPageClose) {
    try {
        app.conversations.updateTurn(page.conversationId, runId) { it.copy(keptPageClosed = close.wire) }
    } catch (e: Throwable) {
        Log.w("MikaApp", "could not note the kept page closing", e)
    }
}
