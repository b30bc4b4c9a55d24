package com.pelberio.mika.core.agent

/** Progress shown with a running state. */
sealed class RunProgress {
    /** Replaying a saved route: [step] of [total]. */
    data class Replay(val step: Int, val total: Int) : RunProgress()
}
