package com.pelberio.mika.core.cap.sandbox

/** Cuts command output to what the model is shown: the head and the tail, with the middle left out. */
object OutputClip {
    const val MAX_CHARS = 16_000
    private const val TAIL = 4_000

    /** The shown text, and whether anything was cut. */
    fun clip(output: String): Pair<String, Boolean> {
        if (output.length <= MAX_CHARS) return output to false
        val head = output.take(MAX_CHARS - TAIL)
        val tail = output.takeLast(TAIL)
        return "$head\n…(${output.length - MAX_CHARS} characters left out)…\n$tail" to true
    }
}
