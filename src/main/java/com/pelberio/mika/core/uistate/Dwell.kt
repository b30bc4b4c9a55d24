package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.cap.web.WebPort

/** The pause before an input, paced like a person; throws [DwellStop] when the input must not go ahead. */
fun interface Dwell {
    @Throws(DwellStop::class)
    suspend fun before(web: WebPort?)
}
