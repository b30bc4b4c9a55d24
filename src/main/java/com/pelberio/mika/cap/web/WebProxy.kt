package com.pelberio.mika.cap.web

import android.content.Context
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.pelberio.mika.settings.NetProxyStore
import java.net.URI

/**
 * Points the app's WebViews at the user's network proxy (the same one [NetProxyStore] keeps for
 * the app's own requests), where this WebView can take a proxy override. Local addresses go direct.
 */
object WebProxy {
    /** How the WebViews reach the network. */
    enum class Mode {
        /** Through the user's proxy. */
        Proxied,
        /** Directly: no proxy is set. */
        Direct,
        /** This WebView cannot take a proxy override. */
        Unsupported,
    }

    @Volatile private var applied: Mode = Mode.Direct

    /** The mode last applied. */
    fun mode(): Mode = applied

    /** Applies the saved proxy to every WebView of the app; throws when the saved URL cannot be used. */
    fun apply(context: Context) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            applied = Mode.Unsupported
            return
        }
        val url = NetProxyStore.get(context).load()
        val controller = ProxyController.getInstance()
        if (url == null) {
            controller.clearProxyOverride({ it.run() }, {})
            applied = Mode.Direct
            return
        }
        val config = ProxyConfig.Builder()
            .addProxyRule(rule(url))
            .addBypassRule("localhost")
            .addBypassRule("127.0.0.1")
            .addBypassRule("[::1]")
            .build()
        controller.setProxyOverride(config, { it.run() }, {})
        applied = Mode.Proxied
    }

    /** The WebView's form of a proxy URL: scheme, host and port, without credentials. */
    private fun rule(url: String): String {
        val uri = URI(url.trim())
        val scheme = when (uri.scheme?.lowercase()) {
            "http", "https" -> "http"
            "socks", "socks5", "socks4" -> "socks"
            else -> throw IllegalArgumentException("unsupported proxy scheme: ${uri.scheme}")
        }
        val host = uri.host ?: throw IllegalArgumentException("proxy host missing")
        val port = if (uri.port > 0) uri.port else if (scheme == "socks") 1080 else 8080
        return "$scheme://$host:$port"
    }
}
