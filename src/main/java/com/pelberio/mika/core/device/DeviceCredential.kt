/*
 * Carries a lock-screen secret as a char array that close() overwrites with NUL and toString()
 * hides, while valid() checks it per kind.
 */
package com.pelberio.mika.core.device

class DeviceCredential(
    val kind: CredentialKind,
    val value: CharArray,
    val revision: String = "",
) : AutoCloseable {
    override fun close() {
        value.fill('\u0000')
    }

    override fun toString(): String = "DeviceCredential($kind, redacted)"

    companion object {
        fun valid(kind: CredentialKind, value: CharArray): Boolean = when (kind) {
            // Needs four to sixteen digits, so "1234" passes and "12a4" fails.
            CredentialKind.Pin -> value.size in 4..16 && value.all { it in '0'..'9' }
            // Printable ASCII only.
            CredentialKind.Password -> value.size in 4..64 && value.all { it.code in 0x20..0x7e }
        }
    }
}
