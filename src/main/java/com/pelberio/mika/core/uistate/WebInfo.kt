package com.pelberio.mika.core.uistate

/** The page a web snapshot shows. */
data class WebInfo(
    val url: String,
    val title: String?,
    val tabId: String,
    val httpStatus: Int? = null,
    val dialog: PageDialog? = null,
    /** Elements were left out of the read ([omitted] of them). */
    val truncated: Boolean = false,
    val omitted: Int = 0,
)
