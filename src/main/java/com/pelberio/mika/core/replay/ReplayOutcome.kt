package com.pelberio.mika.core.replay

/** How replaying a route ended; [done] steps went through. */
sealed class ReplayOutcome {
    abstract val done: Int

    data class Completed(override val done: Int) : ReplayOutcome()

    /**
     * The screen did not match at step [done]: [expected] what the step wanted, [seen] what was
     * there; [executed] when the step had already acted; [error] the refusal code, if one stopped it.
     */
    data class Diverged(
        override val done: Int,
        val expected: String,
        val seen: String,
        val executed: Boolean,
        val error: String?,
    ) : ReplayOutcome()

    /** Step [done] is irreversible and goes back to the model to be confirmed. */
    data class StoppedForConfirmation(override val done: Int) : ReplayOutcome()
}
