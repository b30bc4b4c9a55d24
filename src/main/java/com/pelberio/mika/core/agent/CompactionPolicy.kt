package com.pelberio.mika.core.agent

/** When a compaction is announced, and whether an overflow is worth another try. */
object CompactionPolicy {
    /** After a send: announce when more steps are folded than last announced. */
    fun sent(state: CompactionState, foldedSteps: Int): Pair<CompactionState, Boolean> =
        if (foldedSteps > state.announcedFolded) state.copy(announcedFolded = foldedSteps) to true
        else state to false

    /**
     * After a context overflow: compaction turns aggressive and the history is folded deeper. The
     * first overflow is retried once more even when the deeper fold didn't shrink (the aggressive
     * view is built on the next pass); a repeat overflow is retried only while folding shrinks.
     */
    fun overflow(state: CompactionState, retried: Boolean, deeper: () -> Boolean): Pair<CompactionState, Boolean> {
        val shrunk = deeper()
        val again = shrunk || (!retried && !state.aggressive)
        return state.copy(aggressive = true) to again
    }
}
