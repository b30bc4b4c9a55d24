package com.pelberio.mika.core.uistate

/** What an element ref the model gave stands for on the current screen. */
sealed class Resolved {
    /** Still there, under [portRef] in the port's snapshot [portSnapshotId]. */
    data class Current(val portRef: String, val portSnapshotId: String) : Resolved()
    /** The ref's snapshot is older than the last one and the element was not found again. */
    data object Expired : Resolved()
    data object Unknown : Resolved()
}
