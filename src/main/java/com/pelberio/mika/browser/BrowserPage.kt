package com.pelberio.mika.browser

import java.io.File

/** The page a browser tab shows: its address, load progress (0-100), desktop mode and history. */
data class BrowserPage(
    val url: String,
    val title: String? = null,
    val loading: Boolean = false,
    val progress: Int = 0,
    val desktop: Boolean = false,
    val canBack: Boolean = false,
    val canForward: Boolean = false,
    /** The site the user is signing in to for the agent, if this page is such a sign-in. */
    val loginFor: String? = null,
)

/** How a site is shown in the browser: its name, a letter on a colour ([color], ARGB), and its saved icon. */
data class SiteFace(
    val name: String,
    val initial: String,
    val color: Int,
    val icon: File? = null,
    val iconAtMs: Long = 0L,
)

/** One row of the address bar's drop-down: a search for what was typed ([search]), else an address on [host]. */
data class Suggestion(val search: Boolean, val host: String?)
