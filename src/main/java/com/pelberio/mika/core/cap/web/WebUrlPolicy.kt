package com.pelberio.mika.core.cap.web

import java.net.URI

/** How web addresses are told apart: their host, and the registrable site a host belongs to. */
object WebUrlPolicy {
    /** Public suffixes of two labels, under which a site takes three labels (`example.co.uk`). */
    private val SECOND_LEVEL = setOf(
        "co.uk", "org.uk", "ac.uk", "gov.uk", "com.cn", "net.cn", "org.cn", "gov.cn", "edu.cn", "com.hk", "com.tw",
        "co.jp", "ne.jp", "or.jp", "co.kr", "com.au", "net.au", "org.au", "co.nz", "com.br", "com.sg", "co.in",
    )

    /** The lower-case host of [url] without `www.`; null when it has none. */
    fun host(url: String): String? {
        val h = runCatching { URI(url.trim()).host }.getOrNull()
            ?: Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://([^/?#:@]+)").find(url.trim())?.groupValues?.get(1)
            ?: return null
        return h.lowercase().trimEnd('.').removePrefix("www.").ifEmpty { null }
    }

    /** The site [host] belongs to (`m.example.com` → `example.com`); null for an address or a bare name. */
    fun registrable(host: String): String? {
        val h = host.lowercase().trimEnd('.')
        if (h.isEmpty() || h.all { it.isDigit() || it == '.' } || ':' in h) return null
        val labels = h.split('.')
        if (labels.size < 2) return null
        val take = if (labels.size >= 3 && labels.takeLast(2).joinToString(".") in SECOND_LEVEL) 3 else 2
        return labels.takeLast(take).joinToString(".")
    }
}
