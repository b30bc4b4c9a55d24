package com.pelberio.mika.core.selfcheck

/** The self-check as shown: its phase, each check's result, and the device facts once read. */
data class SelfCheckState(
    val phase: Phase = Phase.Idle,
    val results: List<CheckResult> = SelfCheck.entries.map { CheckResult(it) },
    val facts: DeviceFacts? = null,
) {
    enum class Phase { Idle, Running, Done, Cancelled }

    /** The run is over, finished or cancelled. */
    val ended: Boolean get() = phase == Phase.Done || phase == Phase.Cancelled
}
