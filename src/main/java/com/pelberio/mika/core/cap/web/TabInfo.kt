package com.pelberio.mika.core.cap.web

/** One browser tab: id, address, title, and whether it is the one in front. */
data class TabInfo(val id: String, val url: String, val title: String?, val current: Boolean)
