package com.pelberio.mika.core.tool

import java.util.concurrent.atomic.AtomicInteger

/** Shared by every call one executor runs: counts the calls so sub-calls stay ordered. */
class ActionPass {
    private val calls = AtomicInteger()

    /** The number of the next call. */
    fun next(): Int = calls.incrementAndGet()
}
