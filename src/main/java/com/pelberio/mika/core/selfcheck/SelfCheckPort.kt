package com.pelberio.mika.core.selfcheck

/** The phone as the self-check runs its checks on it. */
interface SelfCheckPort {
    suspend fun facts(): DeviceFacts
    suspend fun check(check: SelfCheck): CheckOutcome
    /** Gives back what the checks took (a display, a page). */
    suspend fun release()
}
