package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover

/** Puts Mika aside through the takeover for the given wait key. */
internal suspend fun putAsideStep(takeover: Takeover, waitKey: Int?) {
    // A null wait key is passed on unchanged.
    takeover.putAside(waitKey)
}
