package com.pelberio.mika.core.cap.sandbox

/**
 * How one sandbox command ended: its exit code and output (at most the first MB; [droppedBytes]
 * more were dropped), whether it hit its time limit or the system killed it, and whether the network was on.
 */
data class CommandResult(
    val exitCode: Int,
    val output: String,
    val timedOut: Boolean = false,
    val killedBySystem: Boolean = false,
    val durationMs: Long = 0L,
    val droppedBytes: Long = 0L,
    val network: Boolean = false,
)
