package com.pelberio.mika.core.agent

/**
 * Why a run is held: [code] for machines, [why] for people. [voluntary] when the user chose to
 * pause; [current] when the hold is about the step in progress rather than a queue.
 */
data class GateReason(
    val code: String,
    val why: String? = null,
    val voluntary: Boolean = false,
    val current: Boolean = false,
) {
    /** The hold waits for the user on the phone. */
    val needsYou: Boolean get() = code == "waiting_user" || code == "waiting_unlock"

    /** The user paused the run, so the user can let it go on. */
    val resumable: Boolean get() = voluntary

    /** The run waits its turn behind another. */
    val queued: Boolean get() = code == QUEUED

    companion object {
        private const val QUEUED = "queued"

        /** Waiting in line behind another run. */
        fun queued(why: String): GateReason = GateReason(QUEUED, why)
    }
}
