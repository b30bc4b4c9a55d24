package com.pelberio.mika.core.cap.web

/** A dialog is open on the page ([tabId]). */
class WebDialogOpen(val tabId: String) : Exception("A dialog is open on the page: $tabId")
