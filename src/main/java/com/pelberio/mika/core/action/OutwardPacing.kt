package com.pelberio.mika.core.action

/**
 * Spaces out outward actions (sending, posting) to one site, so a run does not fire them faster than
 * a person would: at least [minGapMs] between the end of one and the start of the next.
 */
class OutwardPacing(private val minGapMs: Long) {
    private val lastDone = HashMap<String, Long>()

    /** How long to wait before acting on [site] at [now]. */
    @Synchronized
    fun waitBefore(site: String, now: Long): Long {
        val last = lastDone[site] ?: return 0L
        return (last + minGapMs - now).coerceAtLeast(0L)
    }

    /** An outward action on [site] finished at [now]. */
    @Synchronized
    fun noteDone(site: String, now: Long) {
        lastDone[site] = now
    }

    companion object {
        /** No pacing. */
        val off: OutwardPacing get() = OutwardPacing(0L)
    }
}
