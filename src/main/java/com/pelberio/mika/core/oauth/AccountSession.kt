package com.pelberio.mika.core.oauth

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A signed-in account's tokens, stored as the provider's key. [apiBase] is the API base the
 * account was given (blank: the provider's default); [label] names the account for the user.
 */
@Serializable
data class AccountSession(
    val provider: String,
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAtMs: Long = 0,
    val clientId: String = "",
    val apiBase: String = "",
    val label: String = "",
) {
    val signedIn: Boolean get() = refreshToken.isNotEmpty() || accessToken.isNotEmpty()

    /** The same account with its tokens dropped. */
    fun signedOut(): AccountSession = copy(accessToken = "", refreshToken = "", expiresAtMs = 0)

    fun toJson(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** A stored session; null for a missing key or one that is not a session. */
        fun fromJson(text: String?): AccountSession? =
            text?.takeIf { it.isNotBlank() }?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }
    }
}
