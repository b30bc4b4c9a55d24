package com.pelberio.mika.core.cap.web

/** Whether the awaited condition [matched], after how long, and the page's address then. */
data class WaitOutcome(val matched: Boolean, val waitedMs: Long, val url: String?)
