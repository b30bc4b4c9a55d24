package com.pelberio.mika.core.capability

import java.time.ZoneId

/** What prompt sections may depend on: the time, the zone, and the run's kind. */
data class PromptEnv(
    val nowMs: Long,
    val zone: ZoneId,
    val readOnly: Boolean = false,
)
