package com.pelberio.mika.core.uistate

/** The page a web snapshot shows. */
data class WebInfo(
    val url: String,
    val title: String?,
    val tabId: String,
    val httpStatus: Int? = null,
    val dialog: PageDialog? = null,
    val urlHost: String? = null,
    val urlMoved: Boolean = false,
)
