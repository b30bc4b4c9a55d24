package com.pelberio.mika.ui

import com.pelberio.mika.cap.web.SiteEntry

/** The site list and its login and logout callbacks. */
class WebSitesState(
    val sites: List<SiteEntry>,
    val onOpenLogin: ((String) -> Unit)?,
    val onLogout: (String) -> Int,
    val onLogoutAll: () -> Unit,
)
