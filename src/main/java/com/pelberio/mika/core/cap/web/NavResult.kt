package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.PageDialog

/**
 * How a navigation went: the [tab] it ended in, whether the page [loaded], its HTTP [status], whether
 * a new tab [opened], a link that left for an app ([externalLink]), whether the page [settled], the
 * load error ([netError]), the original address when it was [upgraded] to https, a [download] it turned into,
 * and a [dialog] it opened.
 */
data class NavResult(
    val tab: TabInfo,
    val loaded: Boolean,
    val status: Int?,
    val opened: Boolean,
    val externalLink: String?,
    val settled: Boolean?,
    val netError: String?,
    val upgraded: String?,
    val download: DownloadInfo?,
    val dialog: PageDialog?,
)
