package com.pelberio.mika.core.net

import java.io.IOException
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import okhttp3.Credentials
import okhttp3.OkHttpClient

/**
 * The app's network proxy. Every client built through [client] asks it per request, so a change
 * of setting applies to existing clients at once. Local hosts always go direct.
 */
class NetProxy {
    private class Setting(val proxy: Proxy, val user: String?, val password: String?)

    @Volatile private var setting: Setting? = null

    /**
     * Sets the proxy from a URL such as `http://user:pass@host:port` or `socks5://host:port`;
     * null or blank goes direct. A URL that cannot be read throws [IllegalArgumentException].
     */
    fun configure(url: String?) {
        if (url.isNullOrBlank()) { setting = null; return }
        val uri = URI(url.trim())
        val type = when (uri.scheme?.lowercase()) {
            "http", "https" -> Proxy.Type.HTTP
            "socks", "socks5", "socks4" -> Proxy.Type.SOCKS
            else -> throw IllegalArgumentException("unsupported proxy scheme: ${uri.scheme}")
        }
        val host = uri.host ?: throw IllegalArgumentException("proxy host missing")
        val port = if (uri.port > 0) uri.port else if (type == Proxy.Type.SOCKS) 1080 else 8080
        val info = uri.rawUserInfo?.split(':', limit = 2)
        setting = Setting(
            Proxy(type, InetSocketAddress.createUnresolved(host, port)),
            info?.getOrNull(0)?.let { java.net.URLDecoder.decode(it, "UTF-8") },
            info?.getOrNull(1)?.let { java.net.URLDecoder.decode(it, "UTF-8") },
        )
    }

    /** The proxy a request to [host] goes through, or null for a direct connection. */
    fun proxyFor(host: String): Proxy? {
        val s = setting ?: return null
        return if (LocalHosts.isLocal(host)) null else s.proxy
    }

    private val selector = object : ProxySelector() {
        override fun select(uri: URI?): List<Proxy> = listOf(proxyFor(uri?.host.orEmpty()) ?: Proxy.NO_PROXY)
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
    }

    /** Builds [builder] with this proxy and its HTTP proxy credentials. */
    fun client(builder: OkHttpClient.Builder): OkHttpClient = builder
        .proxySelector(selector)
        .proxyAuthenticator { _, response ->
            val s = setting
            // One attempt only: a second 407 means the credentials are wrong.
            if (s?.user == null || response.request.header("Proxy-Authorization") != null) null
            else response.request.newBuilder()
                .header("Proxy-Authorization", Credentials.basic(s.user, s.password.orEmpty()))
                .build()
        }
        .build()

    /** SOCKS credentials go through the JVM's default authenticator; HTTP ones through [client]. */
    fun installSocksAuth() {
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                val s = setting ?: return null
                val user = s.user ?: return null
                val address = s.proxy.address() as? InetSocketAddress ?: return null
                if (!requestingHost.equals(address.hostString, ignoreCase = true) || requestingPort != address.port) return null
                return PasswordAuthentication(user, s.password.orEmpty().toCharArray())
            }
        })
    }

    companion object {
        /** The one instance the whole app shares. */
        val shared = NetProxy()
    }
}
