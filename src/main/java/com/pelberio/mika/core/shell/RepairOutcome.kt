package com.pelberio.mika.core.shell

/** How the last accessibility repair went: whether it [restarted] the service, when, after how many tries. */
data class RepairOutcome(val restarted: Boolean, val atMs: Long, val attempts: Int)
