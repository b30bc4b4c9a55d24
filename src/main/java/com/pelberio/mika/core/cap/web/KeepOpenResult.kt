package com.pelberio.mika.core.cap.web

/**
 * The page kept open after the task (or let go: [kept] false): its tab, address, title and host,
 * how many pages may be kept ([limit]), and the host of the page kept before, if another was.
 */
data class KeepOpenResult(
    val kept: Boolean,
    val tabId: String?,
    val url: String?,
    val title: String?,
    val host: String?,
    val limit: Int,
    val replacedHost: String? = null,
)
