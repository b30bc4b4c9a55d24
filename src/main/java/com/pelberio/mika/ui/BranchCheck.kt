package com.pelberio.mika.ui

/** Whether a branch can be made at [index]; see [canBranchAt]. */
internal object BranchCheck {
    /**
     * Adds no rule of its own; the answer comes entirely from canBranchAt.
     */
    operator fun invoke(exchanges: List<Exchange>, index: Int, loading: Boolean): Boolean =
        canBranchAt(exchanges, index, loading)
}
