package com.pelberio.mika.cap.web.cdp

import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import android.webkit.WebView
import com.pelberio.mika.cap.web.TabDevtools
import com.pelberio.mika.cap.web.WebTab
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * DevTools for the app's own WebViews. The WebView's DevTools socket (an abstract Unix socket only
 * a privileged helper can open, through [open]) is relayed to a loopback TCP port, where a
 * [CdpSession] talks to the page whose address matches the tab. Also keeps which sites load as the
 * mobile or desktop version.
 */
class WebDevtools(
    private val open: (String) -> ParcelFileDescriptor?,
) : TabDevtools {
    private val modes = HashMap<String, Boolean>()
    private val sessions = WeakHashMap<WebTab, CdpSession>()
    private val http = OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()
    @Volatile private var relay: ServerSocket? = null
    private val token = UUID.randomUUID().toString()

    private val socketName: String get() = "webview_devtools_remote_${Process.myPid()}"

    override suspend fun session(tab: WebTab): CdpSession? {
        synchronized(sessions) { sessions[tab]?.takeUnless { it.closed.value }?.let { return it } }
        if (tab.crashed) return null
        val url = withContext(Dispatchers.Main) {
            WebView.setWebContentsDebuggingEnabled(true)
            tab.view.url
        } ?: return null
        return withContext(Dispatchers.IO) {
            val port = relayPort() ?: return@withContext null
            val targets = runCatching {
                http.newCall(Request.Builder().url("http://127.0.0.1:$port/$token/json").header("Connection", "close").build()).execute().use { it.body?.string() }
            }.getOrNull() ?: return@withContext null
            val ws = (runCatching { Json.parseToJsonElement(targets) as? JsonArray }.getOrNull()).orEmpty()
                .mapNotNull { it as? JsonObject }
                .firstOrNull { (it["type"] as? JsonPrimitive)?.contentOrNull == "page" && (it["url"] as? JsonPrimitive)?.contentOrNull == url }
                ?.let { (it["webSocketDebuggerUrl"] as? JsonPrimitive)?.contentOrNull }
                ?: return@withContext null
            val session = CdpSession(ws.replace(Regex("ws://[^/]+"), "ws://127.0.0.1:$port/$token"))
            synchronized(sessions) { sessions.put(tab, session)?.close() }
            session
        }
    }

    override fun isMobile(tab: WebTab): Boolean = mobileFor(tab.view.url?.let(WebUrlPolicy::host))

    @Synchronized
    override fun setSiteMode(site: String, mobile: Boolean) {
        modes[site] = mobile
    }

    /** Sites load as the mobile version unless set to desktop. */
    @Synchronized
    override fun mobileFor(site: String?): Boolean = site?.let { modes[it] } ?: true

    /** The loopback port relaying to the DevTools socket; null when the socket cannot be opened. */
    @Synchronized
    private fun relayPort(): Int? {
        relay?.takeUnless { it.isClosed }?.let { return it.localPort }
        // Probe once that the socket opens at all before listening.
        val probe = runCatching { open(socketName) }.getOrNull() ?: return null
        runCatching { probe.close() }
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        relay = server
        thread(isDaemon = true, name = "mika-devtools-relay") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                val fd = runCatching { open(socketName) }.getOrNull()
                if (fd == null) { runCatching { client.close() }; continue }
                pipe(client, fd)
            }
        }
        return server.localPort
    }

    private fun pipe(client: Socket, fd: ParcelFileDescriptor) {
        val fromDevtools = ParcelFileDescriptor.AutoCloseInputStream(fd)
        val toDevtools = ParcelFileDescriptor.AutoCloseOutputStream(fd)
        fun pump(input: InputStream, output: OutputStream, first: Boolean = false) = thread(isDaemon = true, name = "mika-devtools-pipe") {
            runCatching { if (!first || admit(input, output)) input.copyTo(output) }.onFailure { Log.d(TAG, "devtools relay closed: $it") }
            runCatching { client.close() }
            runCatching { fd.close() }
        }
        pump(client.getInputStream(), toDevtools, first = true)
        pump(fromDevtools, client.getOutputStream())
    }

    /** Passes on the request line only when its path starts with [token], which it drops. */
    private fun admit(input: InputStream, output: OutputStream): Boolean {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return false
            line.append(b.toChar())
            if (b == '\n'.code) break
        }
        val prefix = "/$token/"
        val at = line.indexOf(" ")
        if (at < 0 || !line.startsWith(prefix, at + 1)) return false
        output.write(line.replaceRange(at + 1, at + 1 + prefix.length, "/").toString().toByteArray(Charsets.ISO_8859_1))
        return true
    }

    private companion object {
        const val TAG = "MikaDevtools"
    }
}
