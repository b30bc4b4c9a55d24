package com.pelberio.mika.core.cap.web

/** The tab crashed ([tabId]). */
class WebTabCrashed(val tabId: String) : Exception("The tab crashed: $tabId")
