package com.pelberio.mika.core.shell

/** A wireless-debugging pairing code: six digits. */
object PairingCode {
    /** The six digits of [raw] (spaces and dashes dropped), or null when it is not a code. */
    fun normalize(raw: String): String? {
        val digits = raw.filterNot { it.isWhitespace() || it == '-' }
        return digits.takeIf { it.length == 6 && it.all(Char::isDigit) }
    }
}
