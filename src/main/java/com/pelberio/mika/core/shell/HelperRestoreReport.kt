package com.pelberio.mika.core.shell

/** The helper's report after restoring itself: when, how often, and when it gave up (0: never). */
data class HelperRestoreReport(val restoredAt: Long, val restores: Int, val gaveUpAt: Long)
