package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover

/** Hands control back through the takeover for the given wait key. */
internal suspend fun handBackStep(takeover: Takeover, waitKey: Int?) {
    // A null wait key is passed on unchanged.
    takeover.handBack(waitKey)
}
