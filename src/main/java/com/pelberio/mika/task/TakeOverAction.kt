package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover

/**
 * Hands the phone over to the user for manual takeover.
 *
 * Passes the [waitKey] captured when the wait was posted.
 */
private class TakeOverAction(private val takeover: Takeover, private val waitKey: Int?) {
    suspend operator fun invoke() {
        // A null waitKey is passed through unchanged to handOver.
        takeover.handOver(waitKey)
    }
}
