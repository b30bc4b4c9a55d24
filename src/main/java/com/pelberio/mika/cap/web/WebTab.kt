package com.pelberio.mika.cap.web

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelberio.mika.core.cap.web.DialogAnswer
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.uistate.PageDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** DevTools for a tab: its session (null when DevTools cannot be reached) and the per-site mobile/desktop mode. */
interface TabDevtools {
    suspend fun session(tab: WebTab): CdpSession?
    fun isMobile(tab: WebTab): Boolean
    fun setSiteMode(site: String, mobile: Boolean)
    /** Whether pages of [site] load as the mobile version. */
    fun mobileFor(site: String?): Boolean
}

/**
 * One app-owned browser tab: a [WebView] and what its clients saw of the last load (finished,
 * main-frame error, HTTP error status, a download instead of a page, a link to an app), the
 * JavaScript dialog it shows, and whether its renderer crashed. Build and use it on the main thread.
 */
@SuppressLint("SetJavaScriptEnabled")
class WebTab(
    val id: String,
    val view: WebView,
    val devtools: TabDevtools,
) {
    /** The web content itself (the same view: the tab has no chrome of its own). */
    val content: WebView get() = view

    val dialogs = TabDialogs()

    @Volatile var crashed: Boolean = false
        private set
    @Volatile var loading: Boolean = false
        private set
    /** The last load reached onPageFinished without a main-frame error. */
    @Volatile var lastLoadFinished: Boolean = false
        private set
    @Volatile var mainFrameError: String? = null
        private set
    /** The main frame's HTTP status when it was 400 or above; null otherwise. */
    @Volatile var httpErrorStatus: Int? = null
        private set
    /** The last load turned into a file download. */
    @Volatile var loadBecameDownload: Boolean = false
        private set
    /** The last link the page tried to open outside the web (an app scheme). */
    @Volatile var lastExternalLink: String? = null
        private set

    /** The address shown; main thread. */
    val url: String? get() = view.url
    /** The page title; main thread. */
    val title: String? get() = view.title

    /** Bumped whenever a load ends in any way. */
    private val loadEnds = MutableStateFlow(0L)

    /** Files staged for the page's next file chooser, and whether the page took them. */
    internal var staged: List<Uri>? = null
    internal var stagedTaken = false

    /** Load progress of the current page, 0-100. */
    @Volatile var progress: Int = 0
        private set

    /** Told whenever the page, its load state or its dialog changes; main thread. */
    var onChange: (() -> Unit)? = null

    /** Called with the URL and the suggested file name when the page starts a download. */
    var onDownload: ((url: String, userAgent: String?, disposition: String?, mime: String?, length: Long) -> Unit)? = null

    internal val client = TabClient()

    /** Where the page script's asynchronous answers arrive. */
    internal val bridge = PageScript.Bridge()

    init {
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.javaScriptCanOpenWindowsAutomatically = false
        view.webViewClient = client
        view.webChromeClient = TabChrome()
        view.addJavascriptInterface(bridge, "__mikaHost")
        view.setDownloadListener { u, agent, disposition, mime, length ->
            loadBecameDownload = true
            loading = false
            onDownload?.invoke(u, agent, disposition, mime, length)
            ended()
        }
    }

    /** Loads [url] and waits up to [timeoutMs] for the load to end (finished, failed, downloaded or crashed). */
    suspend fun load(url: String, timeoutMs: Long) {
        val before = withContext(Dispatchers.Main) {
            mainFrameError = null
            httpErrorStatus = null
            loadBecameDownload = false
            lastLoadFinished = false
            lastExternalLink = null
            loading = true
            val mark = loadEnds.value
            applyMode(devtools.mobileFor(android.net.Uri.parse(url).host))
            view.loadUrl(url)
            mark
        }
        withTimeoutOrNull(timeoutMs) { loadEnds.first { it != before || crashed } }
    }

    /** The user agent and viewport of the mobile or desktop version; main thread. */
    private fun applyMode(mobile: Boolean) {
        val s = view.settings
        val ua = mobileAgent ?: s.userAgentString.also { mobileAgent = it }
        s.userAgentString = if (mobile) ua else desktopAgent(ua)
        s.useWideViewPort = !mobile
        s.loadWithOverviewMode = !mobile
    }

    private var mobileAgent: String? = null

    private fun ended() {
        loadEnds.value = loadEnds.value + 1
    }

    /** The page's client: load bookkeeping, app links and renderer crashes. */
    inner class TabClient : WebViewClient() {
        /** The page's CSS layout viewport width, as the last page read reported it; 0 when unknown. */
        @Volatile var viewportWidth: Int = 0

        /** Serves some requests from the app itself (assets); null leaves them to the network. */
        var intercept: ((WebResourceRequest) -> WebResourceResponse?)? = null

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            intercept?.invoke(request)

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            loading = true
            lastLoadFinished = false
            onChange?.invoke()
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            onChange?.invoke()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            loading = false
            if (mainFrameError == null) lastLoadFinished = true
            ended()
            onChange?.invoke()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            mainFrameError = error.description?.toString() ?: "error ${error.errorCode}"
            lastLoadFinished = false
            loading = false
            ended()
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (request.isForMainFrame && errorResponse.statusCode >= 400) httpErrorStatus = errorResponse.statusCode
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val scheme = request.url.scheme?.lowercase()
            if (scheme == "http" || scheme == "https" || scheme == "about" || scheme == "data" || scheme == "blob") return false
            // Links into apps are noted, not followed.
            lastExternalLink = request.url.toString()
            return true
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            crashed = true
            loading = false
            ended()
            return true
        }
    }

    /** JavaScript dialogs are held open for the run to answer, and file choosers take the staged files. */
    private inner class TabChrome : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progress = newProgress
            onChange?.invoke()
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            onChange?.invoke()
        }

        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
            dialogs.open(PageDialog("alert", message.orEmpty()), result).also { onChange?.invoke() }

        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
            dialogs.open(PageDialog("confirm", message.orEmpty()), result).also { onChange?.invoke() }

        override fun onJsPrompt(view: WebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean =
            dialogs.open(PageDialog("prompt", message.orEmpty(), defaultValue), result).also { onChange?.invoke() }

        override fun onJsBeforeUnload(view: WebView, url: String?, message: String?, result: JsResult): Boolean =
            dialogs.open(PageDialog("beforeunload", message.orEmpty()), result).also { onChange?.invoke() }

        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
            val files = staged ?: return false
            staged = null
            stagedTaken = true
            callback.onReceiveValue(files.toTypedArray())
            return true
        }
    }
}

/** The page's open JavaScript dialog, waiting for an answer. */
class TabDialogs {
    private var result: JsResult? = null

    @Volatile var current: PageDialog? = null
        private set

    @Synchronized
    internal fun open(dialog: PageDialog, r: JsResult): Boolean {
        // A dialog still open is dismissed when the page opens another.
        result?.cancel()
        result = r
        current = dialog
        return true
    }

    /** Accepts or dismisses the open dialog; [text] answers an accepted prompt. */
    @Synchronized
    fun answer(accept: Boolean, text: String?): DialogAnswer {
        val d = current ?: return DialogAnswer.NoDialog
        val r = result
        current = null
        result = null
        val isPrompt = d.kind == "prompt" && r is JsPromptResult
        when {
            !accept -> r?.cancel()
            isPrompt -> (r as JsPromptResult).confirm(text ?: d.defaultText.orEmpty())
            else -> r?.confirm()
        }
        return DialogAnswer.Answered(d, textIgnored = text != null && !(accept && isPrompt))
    }
}

/** A desktop browser's user agent with the same engine version as the mobile [ua]. */
internal fun desktopAgent(ua: String): String {
    val chrome = Regex("Chrome/[0-9.]+").find(ua)?.value ?: "Chrome/120.0.0.0"
    return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) $chrome Safari/537.36"
}

/** The CSS viewport width the tab's client last heard of; 0 when unknown or not a tab's client. */
fun WebViewClient.viewportWidth(): Int = (this as? WebTab.TabClient)?.viewportWidth ?: 0
