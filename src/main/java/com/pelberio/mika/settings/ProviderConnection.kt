package com.pelberio.mika.settings

import java.net.URI

/** Naming and identity of provider connections. */
object ProviderConnection {
    /** A config's provider name, or one derived from its base URL when it has none. */
    fun displayName(cfg: ProviderConfig): String = cfg.name.ifBlank { nameForUrl(cfg.baseUrl) }

    /** The preset's label for [url], else the URL's host, else the URL as typed. */
    fun nameForUrl(url: String): String {
        val u = url.trim()
        ProviderPresets.forBaseUrl(u)?.label?.takeIf { it.isNotBlank() }?.let { return it }
        return runCatching { URI(u).host }.getOrNull()?.removePrefix("api.")?.takeIf { it.isNotBlank() } ?: u
    }

    /** Identity of a connection: the same kind, base URL and name are one provider. */
    fun keyOf(kind: ProviderConfig.Kind, baseUrl: String, name: String): String =
        "${kind.name}|${baseUrl.trim().trimEnd('/').lowercase()}|${name.trim()}"
}
