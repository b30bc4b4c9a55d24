package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ScreenFacts

/** A page's facts for [WebBarrier]: the screen facts, the HTTP error status, the frames' addresses and the host. */
data class WebFacts(
    val screen: ScreenFacts,
    val httpStatus: Int?,
    val frameUrls: List<String>,
    val host: String?,
)
