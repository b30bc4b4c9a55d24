package com.pelberio.mika.core.uistate

/** A JavaScript dialog open on the page: alert, confirm, prompt or beforeunload. */
data class PageDialog(val kind: String, val message: String, val defaultText: String? = null)
