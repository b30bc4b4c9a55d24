package com.pelberio.mika.core.action

/** Who issued a tool call, and the policy that goes with it. */
sealed class Origin {
    abstract val step: Int
    abstract val policy: Policy

    /** A call the model made at [step]. */
    data class Model(override val step: Int) : Origin() {
        override val policy get() = Policy(source = "model", frames = Frames.Caller, routeTargets = true)
    }

    /** A call a script or composite tool made inside the model's call at [step]. */
    data class Script(override val step: Int) : Origin() {
        override val policy get() = Policy(
            source = "script", frames = Frames.None, recordsRefusal = false, gatedByCaller = true,
            isolatedReads = true, refusals = Refusals.Style.Short,
        )
    }

    /** A step of a recorded route being replayed. */
    data object Replay : Origin() {
        override val step: Int get() = 0
        override val policy get() = Policy(
            source = "replay", frames = Frames.WhenChanged, stopOnGuardWarning = true,
            actionCapMs = 30_000L, recordsRefusal = false,
        )
    }

    data class Policy(
        /** Named in the run record as the call's source. */
        val source: String,
        val frames: Frames,
        val recordsRefusal: Boolean = true,
        val stopOnGuardWarning: Boolean = false,
        /** The caller already holds the write gate. */
        val gatedByCaller: Boolean = false,
        /** A hard cap on the call's time; it then runs shielded from cancellation. */
        val actionCapMs: Long? = null,
        val routeTargets: Boolean = false,
        val isolatedReads: Boolean = false,
        val refusals: Refusals.Style = Refusals.Style.Full,
    )
}
