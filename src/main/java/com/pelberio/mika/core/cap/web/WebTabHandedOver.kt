package com.pelberio.mika.core.cap.web

/** The tab was handed to the user ([tabId]). */
class WebTabHandedOver(val tabId: String) : Exception("The tab was handed to the user: $tabId")
