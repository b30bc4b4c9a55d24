package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover

/** Tells the takeover that the run finished on its own, for the given wait key. */
internal suspend fun finishedMyselfStep(takeover: Takeover, waitKey: Int?) {
    // A null wait key is passed on unchanged.
    takeover.finishedMyself(waitKey)
}
