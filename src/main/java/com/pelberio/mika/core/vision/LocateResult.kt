package com.pelberio.mika.core.vision

/** Where a described element is on the screen, or why it was not found. */
sealed class LocateResult {
    /**
     * Found at ([x], [y]) in 0-999 screen coordinates inside [rect]; [ref] and [snapshotId] name the
     * point for the next tap. [seen] is the text the model read there, [via] how it was found
     * (`elements` or `vision`), [note] a caution for the model, [unverified] when nothing could check it.
     */
    data class Found(
        val ref: String,
        val snapshotId: String,
        val x: Int,
        val y: Int,
        val rect: IntArray,
        val seen: String?,
        val via: String,
        val note: String?,
        val unverified: Boolean = false,
    ) : LocateResult()

    data class NotFound(val reason: String, val message: String) : LocateResult()
}
