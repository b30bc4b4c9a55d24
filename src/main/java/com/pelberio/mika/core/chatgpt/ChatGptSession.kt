package com.pelberio.mika.core.chatgpt

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A ChatGPT sign-in, stored as the provider's key. */
@Serializable
data class ChatGptSession(
    val clientId: String,
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAtMs: Long = 0,
    val email: String = "",
) {
    val signedIn: Boolean get() = refreshToken.isNotEmpty() || accessToken.isNotEmpty()

    /** The same account with its tokens dropped. */
    fun signedOut(): ChatGptSession = copy(accessToken = "", refreshToken = "", expiresAtMs = 0)

    fun toJson(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** A stored session; null for a missing key or one that is not a session. */
        fun fromJson(text: String?): ChatGptSession? =
            text?.takeIf { it.isNotBlank() }?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() }
    }
}
