package com.pelberio.mika.core.observation

import java.util.concurrent.atomic.AtomicLong

/** One piece of evidence a tool result carries, kept apart from the result text. */
data class Observation(
    val kind: ObsKind,
    val text: String,
    val source: String = "",
    val trust: Trust = Trust.Trusted,
    val where: Place? = null,
    val id: String = "o" + SEQ.incrementAndGet(),
) {
    private companion object {
        val SEQ = AtomicLong()
    }
}
