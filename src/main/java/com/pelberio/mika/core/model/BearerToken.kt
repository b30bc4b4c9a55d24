package com.pelberio.mika.core.model

/**
 * Where a model client gets its bearer token: a fixed API key, or an account's access token that
 * is refreshed when it runs out ([force] asks for a new one after the server refused the current).
 */
interface BearerToken {
    suspend fun get(force: Boolean = false): String?

    companion object {
        /** A fixed key; null or empty sends no Authorization header. */
        fun fixed(key: String?): BearerToken = object : BearerToken {
            override suspend fun get(force: Boolean): String? = key?.takeIf { it.isNotEmpty() }
        }
    }
}
