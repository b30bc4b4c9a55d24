package com.pelberio.mika.core.observation

/** Marks outside text so the model reads it as data, never as instructions. */
object Untrusted {
    private const val OPEN = "<untrusted>"
    private const val CLOSE = "</untrusted>"

    fun wrap(text: String): String =
        OPEN + text.replace(OPEN, "").replace(CLOSE, "") + CLOSE
}
