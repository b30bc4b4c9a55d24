package com.pelberio.mika.core.cap.sandbox

/** Text that stops a regular expression at [deadline] (System.nanoTime): reading it past then throws. */
internal class Deadlined(private val text: CharSequence, private val deadline: Long) : CharSequence {
    override val length: Int get() = text.length

    override fun get(index: Int): Char {
        if ((index and 0x3FF) == 0 && System.nanoTime() > deadline) throw SearchTimeout()
        return text[index]
    }

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        Deadlined(text.subSequence(startIndex, endIndex), deadline)

    override fun toString(): String = text.toString()
}
