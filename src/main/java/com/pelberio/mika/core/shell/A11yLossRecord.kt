package com.pelberio.mika.core.shell

/** When and how the accessibility service was lost. */
data class A11yLossRecord(val loss: String, val atMs: Long)
