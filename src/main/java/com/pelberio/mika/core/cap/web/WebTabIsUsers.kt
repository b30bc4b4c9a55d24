package com.pelberio.mika.core.cap.web

/** The tab is the user's own ([tabId]). */
class WebTabIsUsers(val tabId: String) : Exception("The tab is the user's own: $tabId")
