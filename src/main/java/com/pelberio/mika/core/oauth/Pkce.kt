package com.pelberio.mika.core.oauth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** A PKCE pair (RFC 7636, S256) and a random state value for one authorization. */
internal class Pkce {
    val verifier: String = random(48)
    val challenge: String = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
    val state: String = random(24)

    companion object {
        private val rng = SecureRandom()

        fun random(bytes: Int): String = b64(ByteArray(bytes).also(rng::nextBytes))

        private fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }
}
