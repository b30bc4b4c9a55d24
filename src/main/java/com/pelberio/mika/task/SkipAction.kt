package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover

/**
 * Skips the current step during a manual takeover.
 *
 * Passes the [waitKey] captured when the wait was posted.
 */
private class SkipAction(
    private val takeover: Takeover,
    private val waitKey: Int?,
) {
    suspend operator fun invoke() {
        // A null waitKey is passed through unchanged to skip.
        takeover.skip(waitKey)
    }
}
