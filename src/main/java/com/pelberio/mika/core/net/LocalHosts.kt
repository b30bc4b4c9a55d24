package com.pelberio.mika.core.net

import java.net.URI

/** Hosts that never leave this device or its local network. */
object LocalHosts {
    /** Loopback, private (RFC 1918), link-local and `.local` names. */
    fun isLocal(host: String): Boolean {
        val h = host.trim().trim('[', ']').lowercase()
        if (h.isEmpty()) return false
        if (h == "localhost" || h.endsWith(".localhost") || h.endsWith(".local")) return true
        if (h == "::1" || h.startsWith("fe80:") || h.startsWith("fc") || h.startsWith("fd")) return h.contains(':')
        val q = h.split('.').map { it.toIntOrNull() ?: return false }
        if (q.size != 4 || q.any { it !in 0..255 }) return false
        return q[0] == 127 || q[0] == 10 ||
            (q[0] == 172 && q[1] in 16..31) ||
            (q[0] == 192 && q[1] == 168) ||
            (q[0] == 169 && q[1] == 254)
    }

    /** A plain-http URL whose host is not local: a key sent there crosses the network unencrypted. */
    fun unencryptedRemote(url: String): Boolean {
        val u = url.trim()
        if (!u.startsWith("http://", ignoreCase = true)) return false
        val host = runCatching { URI(u).host }.getOrNull() ?: return false
        return !isLocal(host)
    }
}
