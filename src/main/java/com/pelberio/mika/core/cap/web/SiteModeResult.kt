package com.pelberio.mika.core.cap.web

/** The site's mode after switching: the [site], whether it is [mobile], whether the page reloaded. */
data class SiteModeResult(val site: String?, val mobile: Boolean, val loaded: Boolean)
