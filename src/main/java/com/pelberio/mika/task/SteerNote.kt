package com.pelberio.mika.task

/** Where a message sent into a running task stands. */
enum class SteerState {
    /** Sent, not yet read by the run. */
    Pending,
    /** Taken up for the run's next step. */
    Next,
    /** Joined into the run's context. */
    Joined,
    /** Taken back by the user before the run read it. */
    Withdrawn,
    /** The run ended before reading it. */
    Cancelled,
    ;

    /** Still waiting for the run: neither joined nor dropped. */
    val unconsumed: Boolean get() = this == Pending || this == Next
}

/**
 * One message sent into a running task, by the user or by a [remote] caller; once the run answered
 * it, the reply it cut off ([interrupted]) or the one it finished ([finished]).
 */
data class SteerNote(
    val id: String,
    val text: String,
    val state: SteerState,
    val interrupted: String? = null,
    val finished: String? = null,
    val remote: Boolean = false,
)

/**
 * The steers as a remote caller sees them: each message id with its state word. With [overflowed] the
 * run is over, so a steer it never read is reported as `missed` rather than as still waiting.
 */
internal fun remoteSteers(steers: List<SteerNote>, overflowed: Boolean = false): List<com.pelberio.mika.core.remote.RemoteSteer> =
    steers.map { note ->
        val word = if (overflowed && note.state.unconsumed) "missed" else note.state.name.lowercase()
        com.pelberio.mika.core.remote.RemoteSteer(note.id, word)
    }
