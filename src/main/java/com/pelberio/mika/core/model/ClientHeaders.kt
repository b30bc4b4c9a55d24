package com.pelberio.mika.core.model

/** The headers every model client sends: the app's User-Agent, and the session header when the provider names one. */
object ClientHeaders {
    fun of(userAgent: String, sessionHeader: String?, session: ModelSession): Map<String, String> = buildMap {
        put("User-Agent", userAgent)
        sessionHeader?.trim()?.takeIf { it.isNotEmpty() }?.let { put(it, session.value) }
    }
}
