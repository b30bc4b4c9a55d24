package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.ScreenPort
import kotlinx.serialization.json.JsonObject

/** A browser page as the web tools act on it: a screen, plus tabs, page text, scripts and the network. */
interface WebPort : ScreenPort {
    suspend fun navigate(url: String, newTab: Boolean): NavResult
    suspend fun historyBack(): ActionResult
    suspend fun tabs(): List<TabInfo>
    suspend fun switchTab(tabId: String): TabInfo
    suspend fun closeTab(tabId: String): Boolean
    /** Keeps the page open after the task ([keep]) or lets it go; null when there is no page. */
    suspend fun keepOpen(keep: Boolean, reason: String?): KeepOpenResult?

    suspend fun readPage(maxChars: Int, offset: Int, scrollLazy: Boolean): PageText?
    suspend fun read(req: PageRead): PageText
    suspend fun evaluate(script: String, timeoutMs: Long, args: JsonObject): EvalJs
    suspend fun runScript(code: String, timeoutMs: Long, bridge: ScriptBridge?): ScriptRun

    suspend fun hover(at: WebPoint): ActionResult
    suspend fun drag(from: WebPoint, to: WebPoint, steps: Int): ActionResult
    suspend fun selectOption(ref: String, snapshotId: String, option: String): ActionResult
    suspend fun answerDialog(accept: Boolean, text: String?): ActionResult
    suspend fun pressCombo(combo: KeyCombo): ActionResult
    suspend fun upload(ref: String, snapshotId: String, paths: List<String>): ActionResult

    suspend fun captures(urlContains: String?, method: String?, sinceLastAction: Boolean): List<CapturedResponse>
    suspend fun capture(id: String): CapturedResponse?
    suspend fun waitFor(kind: WaitKind, value: String?, timeoutMs: Long): WaitOutcome
    suspend fun setSiteMode(mobile: Boolean): SiteModeResult?
    /** `mobile` or `desktop`; null without a page. */
    suspend fun siteMode(): String?
    suspend fun downloads(): List<DownloadInfo>
}
