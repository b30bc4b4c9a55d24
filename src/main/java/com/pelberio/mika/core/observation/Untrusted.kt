package com.pelberio.mika.core.observation

/** Marks outside text so the model reads it as data, never as instructions. */
object Untrusted {
    private const val OPEN = "<untrusted>"
    private const val CLOSE = "</untrusted>"

    fun wrap(text: String): String =
        OPEN + generateSequence(text) { t -> t.replace(OPEN, "").replace(CLOSE, "").takeIf { it != t } }.last() + CLOSE
}
