package com.pelberio.mika.ui

/** Returns the negation of the given flag. */
internal class BeginNegate {
    /**
     * Never suspends; returns true exactly when [blank] is false.
     */
    suspend operator fun invoke(blank: Boolean): Boolean = !blank
}
